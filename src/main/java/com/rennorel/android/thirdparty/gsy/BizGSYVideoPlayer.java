/*
 * Strips the stock player's on-screen controls. Every UI state change except pause hides all
 * widgets. Pause leaves the bottom bar, start button, loading view, thumbnail and bottom progress
 * bar laid out but invisible, and resets the download view. Fullscreen touch moves go through the
 * base logic, and then their seek, volume and brightness flags are cleared, so drags change
 * nothing. Double-tap and transient audio-focus loss are ignored. mirror flips the texture view
 * horizontally once playback has begun, and errors are also written to the remote error log.
 */
package com.rennorel.android.thirdparty.gsy;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.rennorel.android.core.LogHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import moe.codeest.enviews.ENDownloadView;

/**
 * 说明 重写ENDownloadView 和 进度条拖动时动画(删除动画)
 */

public class BizGSYVideoPlayer extends StandardGSYVideoPlayer {

    private static final String TAG = "BizGSYVideoPlayer";

    public BizGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public BizGSYVideoPlayer(Context context) {
        super(context);
    }

    public BizGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void hideAllWidget() {
        // Every control, lock button included, is set to GONE, so no widget keeps layout space.
        setViewShowState(mTopContainer, GONE);
        setViewShowState(mBottomContainer, GONE);
        setViewShowState(mStartButton, GONE);
        setViewShowState(mLoadingProgressBar, GONE);
        setViewShowState(mThumbImageViewLayout, GONE);
        setViewShowState(mBottomProgressBar, GONE);
        setViewShowState(mLockScreen, GONE);
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        // Buffering, normal, preparing and playing states all show no controls, so no loading
        // indicator appears while buffering.
        hideAllWidget();
    }

    @Override
    protected void changeUiToNormal() {
        hideAllWidget();
    }

    @Override
    protected void changeUiToPreparingShow() {
        hideAllWidget();
    }

    @Override
    protected void changeUiToPlayingShow() {
        hideAllWidget();
    }

    @Override
    protected void changeUiToPauseShow() {
        // INVISIBLE keeps these views' layout space, so the layout does not shift when pausing;
        // only the top container is removed entirely.
        setViewShowState(mTopContainer, GONE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mLoadingProgressBar, INVISIBLE);
        setViewShowState(mThumbImageViewLayout, INVISIBLE);
        setViewShowState(mBottomProgressBar, INVISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ? VISIBLE : GONE);
        // The reset is done only when the loading view is an ENDownloadView, returning it to its
        // initial state for the next time it shows.
        if (mLoadingProgressBar instanceof ENDownloadView) {
            ENDownloadView enDownloadView = (ENDownloadView) mLoadingProgressBar;
            enDownloadView.reset();
        }
        // Start icon and pause cover are refreshed after the visibility changes so they match the
        // paused state.
        updateStartImage();
        updatePauseCover();
    }

    /**
     * 镜像水平翻转
     *
     * @param isHorizontal 水平
     */
    public boolean mirror(boolean isHorizontal) {
        // Before the first play no transform is applied, and false tells the caller nothing
        // changed.
        if (!mHadPlay) {
            LogHelper.i(TAG, "mirror !mHadPlay return");
            return false;
        }
        Matrix m = new Matrix();
        // Scales x by -1 around the texture's horizontal centre. For a 1080-pixel-wide view the
        // pivot is 540, so a point at x=100 maps to 980. Passing false sets scale 1, which undoes
        // an earlier flip.
        m.setScale(isHorizontal ? -1 : 1, 1, mTextureView.getWidth() / 2f, 0); //镜像水平翻转
        mTextureView.setTransform(m);
        mTextureView.invalidate();
        return true;
    }

    @Override
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        // Base gesture detection runs first. Clearing the three flags it may have set afterwards
        // means the later move handling does no seeking, volume or brightness change.
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY);
        mChangePosition = false;
        mChangeVolume = false;
        mBrightness = false;
    }

    @Override
    protected void onLossTransientAudio() {
    }

    @Override
    protected void touchDoubleUp() {
    }

    @Override
    public void onError(int what, int extra) {
        // Base error handling runs first; the what and extra codes are then sent to the remote
        // error log.
        super.onError(what, extra);
        AliLogManager.loge(TAG, "onError what " + what + " extra " + extra);
    }


}
