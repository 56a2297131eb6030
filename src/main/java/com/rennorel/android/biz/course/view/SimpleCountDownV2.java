/*
 * Shows a countdown from wholeTimeSecond down to 1 as a large white number, with a grow-and-fade
 * text animation and a sound effect each second. A main-looper Handler drives it. Each
 * MSG_AUTO_PREPARE_COUNTDOWN message shows one number, calls onTick and schedules the next message
 * a second later, and the message after the last number calls onFinish. startCountDown starts from
 * the full time, continueCountDown resumes from the seconds already consumed, and cancelCountdown
 * drops the pending message. After the view is detached the handler is gone, so none of these
 * calls act any more.
 */
package com.rennorel.android.biz.course.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.common.SimpleCountDownEffectPlayer;
import com.rennorel.android.core.DisplayUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 根据需求判断是否需要动画，修改后调用setmIsNeedTextAnimator()
 */
public class SimpleCountDownV2 extends RelativeLayout {
    private AnimatorSet allAnim;
    /**
     * Seconds already shown; the handler raises it by one after every message it handles, the
     * final one included.
     */
    private int curConsumedTimeSecond;

    public SimpleCountDownV2(Context context) {
        // Skips reading attributes, so textSize stays at the 480 default.
        super(context);
        init(context);
    }

    public SimpleCountDownV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(attrs);
        init(context);

    }

    private void init(Context context) {
        textView = new TextView(context);

        Typeface type = Typeface.createFromAsset(context.getAssets(),"DIN_Alternate_Bold.ttf");
        textView.setTypeface(type);

        // textSize is converted with px2dp and then passed to setTextSize, which treats it as sp.
        textView.setTextSize(DisplayUtils.px2dp(context, textSize));
        textView.setTextColor(Color.parseColor("#ffffff"));
        addView(textView);
    }

    public SimpleCountDownV2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void obtainStyledAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleCountDownView);
        // 下标0：字号
        textSize = typedArray.getInteger(0, TEXT_SIZE);
        typedArray.recycle();

    }


    private static final int MSG_AUTO_PREPARE_COUNTDOWN = 11;
    private String showText;
    private boolean continueCountDown;

    private static final String TAG = SimpleCountDownView.class.getSimpleName();
    private boolean isRunning = false;

    private int TEXT_SIZE = 480;
    private int textSize = TEXT_SIZE;
    private int wholeTimeSecond;

    private boolean mIsNeedAudio = true; //用于控制是否播放倒计时音效
    private boolean mIsNeedTextAnimator = true; //用于控制是否进行文案动画播放

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    public boolean isRunning() {
        // Unlike isCountDownRunning, this also turns false once detaching has cleared the handler.
        return handler != null && mIsCountdownWorking;
    }

    private TextView textView;
    private CountDownTimer timer;

    /**
     * 开始新的倒计时
     */
    public void startCountDown() {
        if (handler != null) {
            // Resetting to 0 restarts from the full time; continueCountDown skips this reset.
            curConsumedTimeSecond = 0;
            continueCountDown = true;
            mIsCountdownWorking = true;
            // Removing the pending message first keeps a single tick chain.
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            Message msg = handler.obtainMessage(MSG_AUTO_PREPARE_COUNTDOWN);
            handler.sendMessage(msg);
        }
    }

    private boolean mIsCountdownWorking = false; //用于标识倒计时是否正在进行

    /**
     * 在上一个状态下继续倒计时
     */
    public void continueCountDown() {
        if (handler != null) {
            continueCountDown = true;
            mIsCountdownWorking = true;
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            Message msg = handler.obtainMessage(MSG_AUTO_PREPARE_COUNTDOWN);
            handler.sendMessage(msg);
        }
    }

    public void cancelCountdown() {
        if (handler != null) {
            continueCountDown = false;
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            mIsCountdownWorking = false;
        }
    }

    public boolean isCountDownRunning() {
        return mIsCountdownWorking;
    }

    public int getCurrentCountDown() {
        // The count advances right after a number is shown, so this is one less than the number on
        // screen. With wholeTimeSecond 3 it returns 2 while "3" is shown, and −1 after onFinish.
        return wholeTimeSecond - curConsumedTimeSecond;
    }

    public void setWholeTimeSecond(int timeSecond) {
        this.wholeTimeSecond = timeSecond;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {

            if (msg.what == MSG_AUTO_PREPARE_COUNTDOWN) {

                // For wholeTimeSecond 3, the messages show 3, 2 and 1 a second apart, and the
                // fourth finds 3 consumed and calls onFinish.
                if (curConsumedTimeSecond < wholeTimeSecond) {
                    mIsCountdownWorking = true;
                    int showNum = wholeTimeSecond - curConsumedTimeSecond;

                    // With continueCountDown false, the message shows nothing and schedules no
                    // next one.
                    if (continueCountDown) {
                        if (textView.getVisibility() != View.VISIBLE) {
                            textView.setVisibility(View.VISIBLE);
                            VdsAgent.onSetViewVisibility((View) textView, View.VISIBLE);
                        }

                        if (mListener != null) mListener.onTick(showNum);

                        // With the text animation off, the number on screen is not updated either,
                        // because setShowText and setText only run on this path.
                        if (mIsNeedTextAnimator) {
                            setTextSize(240);
                            setShowText(String.valueOf(showNum));
                            textAnimator();
                        }
                        if (mIsNeedAudio)
                            SimpleCountDownEffectPlayer.getInstance().forceStartByRaw(BizApplication.getInstance(), R.raw.ysca_locate_cd);
                        Message msg1 = handler.obtainMessage(MSG_AUTO_PREPARE_COUNTDOWN);
                        handler.sendMessageDelayed(msg1, 1000);
                    }
                } else if (curConsumedTimeSecond == wholeTimeSecond && mListener != null) {
                    mListener.onFinish();
                    mIsCountdownWorking = false;
                } else {
                    mIsCountdownWorking = false;
                }
                curConsumedTimeSecond++;
            }
            super.handleMessage(msg);
        }

    };

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public void setmIsNeedTextAnimator(boolean mIsNeedTextAnimator) {
        this.mIsNeedTextAnimator = mIsNeedTextAnimator;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            handler = null;
        }
    }

    public interface OnCountDownListener {
        void onFinish();

        void onTick(int timeNum);
    }

    OnCountDownListener mListener;

    public void setCountDownListener(OnCountDownListener countDownListener) {
        mListener = countDownListener;
    }

    /**
     * 文案变大变小动画
     *
     */
    public void textAnimator() {

        // Applies the text stored by setShowText before animating.
        textView.setText(showText);
        textView.setShadowLayer(18, 0, 6, 0x33000000);
        // The phases run back to back: a 200 ms grow from half size while fading in, a 500 ms
        // hold, then a 300 ms grow to 1.3 while fading out. That is 1000 ms in all, matching the
        // one-second tick.
        AnimatorSet showSet = new AnimatorSet();
        showSet.playTogether(ObjectAnimator.ofFloat(textView, "scaleX", 0.5f, 1),
                ObjectAnimator.ofFloat(textView, "scaleY", 0.5f, 1),
                ObjectAnimator.ofFloat(textView, "alpha", 0f, 1f));
        showSet.setDuration(200);
        AnimatorSet centerSet = new AnimatorSet();
        centerSet.playTogether(ObjectAnimator.ofFloat(textView, "scaleX", 1, 1),
                ObjectAnimator.ofFloat(textView, "scaleY", 1, 1),
                ObjectAnimator.ofFloat(textView, "alpha", 1f, 1f));
        centerSet.setDuration(500);
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.playTogether(ObjectAnimator.ofFloat(textView, "scaleX", 1, 1.3f),
                ObjectAnimator.ofFloat(textView, "scaleY", 1, 1.3f),
                ObjectAnimator.ofFloat(textView, "alpha", 1f, 0f));
        hideSet.setDuration(300);
        // A new set is built on each call, and the field keeps only the latest one.
        allAnim = new AnimatorSet();
        allAnim.playSequentially(showSet, centerSet, hideSet);
        allAnim.start();
    }

}
