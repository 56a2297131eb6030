/*
 * Wraps one CountDownTimer that is thrown away on pause and rebuilt on resume from the last
 * remaining time, because CountDownTimer itself cannot pause. The inner timer writes mMillisLeft
 * on each tick and sets mFinished when done, and pause and resume read those fields. start() must
 * come first, since resume() needs a listener.
 */
package com.rennorel.android.core;

import android.os.CountDownTimer;

/**
 * A count down that can be paused and resumed.
 */
public class CountDownHelper {

    public interface CountDownListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    private CountDownTimer mTimer;
    private CountDownListener mListener;
    private long mInterval;
    /**
     * Only ticks update this value. Paused 700 ms after a tick that reported 6000 left, the
     * rebuilt timer resumes from 6000.
     */
    private long mMillisLeft;
    private boolean mPaused;
    private boolean mFinished;

    public CountDownHelper() {
    }

    /**
     * Counts down millisInFuture, calling onTick every interval ms and onFinish at the end.
     */
    public void start(long millisInFuture, long interval, CountDownListener listener) {
        // Cancels any earlier run so that two timers never drive the same listener.
        stop();
        mListener = listener;
        mInterval = interval;
        mMillisLeft = millisInFuture;
        mPaused = false;
        mFinished = false;
        startTimer(millisInFuture);
    }

    public void pause() {
        if (mTimer != null && !mPaused && !mFinished) {
            mTimer.cancel();
            mTimer = null;
            mPaused = true;
        }
    }

    public void resume() {
        if (mPaused && !mFinished && mListener != null) {
            mPaused = false;
            startTimer(mMillisLeft);
        }
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mPaused = false;
    }

    private void startTimer(long millis) {
        mTimer = new CountDownTimer(millis, mInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                mMillisLeft = millisUntilFinished;
                if (mListener != null) {
                    mListener.onTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                mMillisLeft = 0;
                mFinished = true;
                mTimer = null;
                if (mListener != null) {
                    mListener.onFinish();
                }
            }
        };
        mTimer.start();
    }
}
