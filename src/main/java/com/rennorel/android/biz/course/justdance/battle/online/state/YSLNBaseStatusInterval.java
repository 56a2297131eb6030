/*
 * Repeats a status request on a fixed period using a Handler on the main looper. The runnable
 * calls requestStatus and then reposts itself, so the next request is timed from when this one was
 * sent, not from its reply. startStatusInterval must run to begin polling; calling it again
 * replaces the running chain, and stopHttpInterval ends it.
 */
package com.rennorel.android.biz.course.justdance.battle.online.state;

import android.os.Handler;
import android.os.Looper;

import com.rennorel.android.biz.course.justdance.battle.online.model.RoomModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.LogHelper;

import java.util.Map;

/**
 * 状态轮询基类：按固定间隔调用 requestStatus()，子类发请求并把结果交给 mStateListener。
 * 轮询跑在主线程的 Handler 上，所以回调（发 EventBus 事件、刷新界面）都在主线程。
 */
public abstract class YSLNBaseStatusInterval {

    private static final String TAG = YSLNBaseStatusInterval.class.getSimpleName();

    /**
     * 每次轮询请求带的参数，由子类在构造时填好
     */
    protected Map<String, String> statusParams;
    protected onStateListener mStateListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mPeriodMs;
    /**
     * Cleared by stopHttpInterval; a run that finds it false neither requests nor reposts, which
     * ends the chain.
     */
    private boolean mIsRunning = false;

    private final Runnable mIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsRunning) {
                return;
            }
            requestStatus();
            // The period is applied after each request; a period of 0 reposts with no delay.
            mHandler.postDelayed(this, mPeriodMs);
        }
    };

    /**
     * 发一次状态请求
     */
    protected abstract void requestStatus();

    /**
     * 开始轮询：立即请求一次，之后每 periodMs 请求一次；已在轮询时先按新的间隔重新开始。
     */
    public void startStatusInterval(long periodMs) {
        // Removing pending runs first keeps a second chain from starting when this is called while
        // already polling.
        mHandler.removeCallbacks(mIntervalRunnable);
        mPeriodMs = periodMs;
        mIsRunning = true;
        LogHelper.i(TAG, "startStatusInterval periodMs : " + periodMs);
        // post rather than a direct call, so the first request runs on the main thread's next
        // turn, whichever thread calls this.
        mHandler.post(mIntervalRunnable);
    }

    /**
     * 停止轮询，已发出的请求的回复仍会到达（子类按 requestTS 过滤）
     */
    public void stopHttpInterval() {
        mIsRunning = false;
        mHandler.removeCallbacks(mIntervalRunnable);
        LogHelper.i(TAG, "stopHttpInterval");
    }

    public void setOnStateListener(onStateListener listener) {
        this.mStateListener = listener;
    }

    public interface onStateListener {
        /**
         * @param roomModel    房间最新状态
         * @param gameChangeTo 0 无变化，1 游戏开始，2 游戏结束
         * @param fromAction   状态来源，见 YSLNAction
         */
        void onReceiveRoomState(RoomModel roomModel, int gameChangeTo, int fromAction);

        void onReceiveCourseIdChanged(CourseModel course);

        void onReceiveRoomError(String errCode, String errMsg);
    }
}
