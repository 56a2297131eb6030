/*
 * Stand-in for ijkplayer's IjkMediaPlayer: only the option categories the app names in its
 * VideoOptionModels. The stand-in player plays through android.media.MediaPlayer
 * (AndroidMediaPlayer), which has no such options.
 */
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Cannot be constructed here, unlike ijkplayer's playable IjkMediaPlayer.
     */
    private IjkMediaPlayer() {
    }
}
