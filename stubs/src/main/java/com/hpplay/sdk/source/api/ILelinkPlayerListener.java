/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): the play/mirror state callbacks that
 * LelinkSourceSDK reports to (set with setPlayListener).
 */
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {
    void onLoading();

    void onStart();

    void onPause();

    void onCompletion();

    void onStop();

    void onSeekComplete(int position);

    void onInfo(int what, int extra);

    void onInfo(int what, String info);

    /** what = error group, extra = error code (e.g. 210000 / 210004: the TV is not online). */
    void onError(int what, int extra);

    void onVolumeChanged(float percent);

    void onPositionUpdate(long duration, long position);
}
