/* Stand-in for ijkplayer's AndroidMediaPlayer: IMediaPlayer over android.media.MediaPlayer. */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class AndroidMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mMediaPlayer;

    /**
     * Takes the caller's MediaPlayer, whereas ijkplayer's AndroidMediaPlayer creates its own in a
     * no-argument constructor.
     */
    public AndroidMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public MediaPlayer getInternalMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }
}
