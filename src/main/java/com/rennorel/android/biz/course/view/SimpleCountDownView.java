/*
 * Shows a countdown of white numbers ending in "GO", then hides itself and notifies a listener.
 * startCountDown builds and starts a MyCountDownTimer. Its once-per-second onTick picks the text
 * and an optional sound, and textAnimator plays a one-second pop-in, hold and fade-out for each
 * value. onFinish hides the text and calls the OnSimpleCountdownListener. The outer view and the
 * inner timer share the isRunning flag and the timer field, and stopCountDownTimer clears both.
 */
package com.rennorel.android.biz.course.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.common.SimpleCountDownEffectPlayer;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;

public class SimpleCountDownView extends RelativeLayout {

    private static final String TAG = "SimpleCountDownView";
    private TextView textView;
    private CountDownTimer timer;
    private boolean isRunning = false;
    /**
     * Default text size. It is used when the styleable attribute is absent, and by the
     * one-argument constructor, which never reads attributes.
     */
    private int TEXT_SIZE = 480;
    OnSimpleCountdownListener mListener;
    private int textSize = TEXT_SIZE;
    /**
     * Set only by the two-argument startCountDown. The one-argument form keeps whatever value was
     * left before, which starts as true.
     */
    private boolean mIsNeedAudio = true;

    public SimpleCountDownView(Context context) {
        super(context);
        init(context);
    }

    public SimpleCountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(attrs);
        init(context);
    }


    /**
     * Reads the first SimpleCountDownView styleable entry (index 0) as the text size. It must run
     * before init, because init applies textSize to the TextView.
     */
    private void obtainStyledAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleCountDownView);
        textSize = a.getInteger(0, TEXT_SIZE);
        a.recycle();
    }

    private void init(Context context) {
        textView = new TextView(context);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "DIN_Alternate_Bold.ttf");
        textView.setTypeface(typeFace);
        // textSize is treated as pixels and converted with DisplayUtils.px2dp before it goes to
        // setTextSize.
        textView.setTextSize(DisplayUtils.px2dp(context, textSize));
        textView.setTextColor(Color.parseColor("#ffffff"));
        // This timer is never started here; each startCountDown replaces it with one sized to the
        // requested count.
        timer = new MyCountDownTimer(3000, 1000);
        addView(textView);
    }

    /**
     * Nulling the timer makes isRunning report false even if a late tick set the flag again.
     */
    public void stopCountDownTimer() {
        if (timer != null) {
            isRunning = false;
            timer.cancel();
            timer = null;
        }
    }

    public boolean isRunning() {
        return timer != null && isRunning;
    }

    /**
     * countDownTime is the number of digits shown before "GO". With 3 the timer runs 4050 ms, and
     * ticks at roughly 4050, 3050, 2050 and 1050 ms remaining show 3, 2, 1 and GO. The extra 50 ms
     * keeps each remaining time just above a whole second, so integer division gives those values.
     */
    public void startCountDown(int countDownTime) {
        LogHelper.i(TAG, "startCountDown");
        timer = new MyCountDownTimer((countDownTime + 1) * 1000 + 50, 1000);
        timer.start();
        isRunning = true;
    }

    public void startCountDown(int countDownTime, boolean needAudio) {
        LogHelper.i(TAG, "startCountDown");
        timer = new MyCountDownTimer((countDownTime + 1) * 1000 + 50, 1000);
        timer.start();
        mIsNeedAudio = needAudio;
        isRunning = true;
    }

    public class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    以毫秒为单位的总时间（从调用#start（）到countdown完成并调用#onFinish（）的时间）
         * @param countDownInterval 回调#onTick（）的时间间隔
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            isRunning = true;
            // onFinish sets the text GONE, so a restarted countdown has to make it visible again.
            if (textView.getVisibility() != VISIBLE) {
                textView.setVisibility(VISIBLE);
            }

            long countDownSeconds = millisUntilFinished / 1000;
            if (countDownSeconds > 1) {
                // Showing one less than the whole seconds left saves the last second for "GO". For
                // example, 3050 ms gives 3 seconds here but displays 2.
                textAnimator(textView, "" + ((millisUntilFinished - 1000) / 1000));
                if (mIsNeedAudio) {
                    SimpleCountDownEffectPlayer.getInstance().forceStartByRaw(BizApplication.getInstance(), R.raw.ysca_locate_cd);
                }
            }

            // With one whole second left, roughly 1050 ms, the tick shows GO and plays its own
            // final sound.
            if (countDownSeconds == 1L) {
                textAnimator(textView, "GO");
                if (mIsNeedAudio) {
                    SimpleCountDownEffectPlayer.getInstance().forceStartByRaw(BizApplication.getInstance(), R.raw.ysca_locate_cd_last);
                }
            }
        }

        /**
         * The three stages run back to back for 200 + 500 + 300 = 1000 ms. This matches the tick
         * interval, so each value has faded out as the next appears.
         */
        public void textAnimator(TextView tv, String txt) {
            // text setData
            tv.setText(txt);
            tv.setShadowLayer(18F, 0F, 6F, 0x33000000);
            AnimatorSet at0 = new AnimatorSet();
            at0.playTogether(
                    ObjectAnimator.ofFloat(tv, "scaleX", 0.5f, 1),
                    ObjectAnimator.ofFloat(tv, "scaleY", 0.5f, 1),
                    ObjectAnimator.ofFloat(tv, "alpha", 0, 1));
            at0.setDuration(200);

//            停留动画
            AnimatorSet at1 = new AnimatorSet();
            // Start and end values are equal, which keeps the text fully shown for the middle 500
            // ms.
            at1.playTogether(
                    ObjectAnimator.ofFloat(tv, "scaleX", 1, 1),
                    ObjectAnimator.ofFloat(tv, "scaleY", 1, 1),
                    ObjectAnimator.ofFloat(tv, "alpha", 1, 1));
            at1.setDuration(500);

//            消失动画
            AnimatorSet at2 = new AnimatorSet();
            at2.playTogether(
                    ObjectAnimator.ofFloat(tv, "scaleX", 1, 1.3f),
                    ObjectAnimator.ofFloat(tv, "scaleY", 1, 1.3f),
                    ObjectAnimator.ofFloat(tv, "alpha", 1, 0)
            );
            at2.setDuration(300);

            //组合动画
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(at0, at1, at2);
            animatorSet.start();


        }

        /**
         * Runs once the timer's whole duration has elapsed. Cancelling through stopCountDownTimer
         * stops further callbacks, so the listener is not called in that case.
         */
        public void onFinish() {
            isRunning = false;
            textView.setVisibility(GONE);
            if (mListener != null) {
                mListener.onFinish();
            }
        }
    }

    public interface OnSimpleCountdownListener {

        void onFinish();
    }

    public void setListener(OnSimpleCountdownListener mListener) {
        this.mListener = mListener;
    }

}
