/* Stand-in for GSYVideoPlayer's GSYMediaPlayerListener: how the shared manager talks to the player view that owns playback. */
package com.shuyu.gsyvideoplayer.listener;

public interface GSYMediaPlayerListener {
    void onPrepared();

    void onAutoCompletion();

    /** Playback was stopped or released (another player took over, releaseAllVideos). */
    void onCompletion();

    void onBufferingUpdate(int percent);

    void onSeekComplete();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onVideoSizeChanged();

    void onVideoPause();

    void onVideoResume();

    void onVideoResume(boolean seek);
}
