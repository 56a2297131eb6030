/* Stand-in for ijkplayer's IMediaPlayer: the media player handle GSYVideoPlayer hands to the app. */
package tv.danmaku.ijk.media.player;

/**
 * Declares far fewer methods than ijkplayer's IMediaPlayer.
 */
public interface IMediaPlayer {
    void setVolume(float leftVolume, float rightVolume);

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();
}
