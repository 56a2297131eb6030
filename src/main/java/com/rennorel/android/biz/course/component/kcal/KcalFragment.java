/*
 * Shows live calorie feedback for a running course through a flip-number total, a voice-wave
 * amplitude, a multi-wave level gauge and a Lottie celebration. initView binds the views, passes
 * the course's target calories to the shared KcalCalculateManager singleton, registers a listener,
 * records the current total and starts a handler tick that repeats every 200 ms. The listener's
 * onCalculate drives the displayed total, and its onLevel drives sounds, animations and the gauge.
 * The tick compares the manager's total with the last recorded value to size the wave.
 * onDestroyView stops the tick and unregisters the listener, and getCourseModel is the hook
 * subclasses override to choose where the course comes from.
 */
package com.rennorel.android.biz.course.component.kcal;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.view.FlipNumberView;
import com.rennorel.android.biz.course.view.RoundRectBreatheView;
import com.rennorel.android.biz.course.view.multiwave.MultiWaveHeader;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Random;

import me.xfans.lib.voicewaveview.VoiceWaveView;

public class KcalFragment extends BaseFragment {

    /**
     * Message code for the wave tick; removeMessages uses the same code, so only one chain of
     * ticks runs at a time.
     */
    private static final int MSG_KCAL_INTEERVAL = 1002;

    private RoundRectBreatheView rrbvKcalStatus;
    private FlipNumberView fnvKcalValue;
    private VoiceWaveView vwvKcalStatus;
    private MultiWaveHeader mwhKcalStatus;
    private LinearLayout llKcalValue;
    private LottieAnimationView lavStageComplete;
    /**
     * Last level applied to the views; it starts at 1 and initMultiWaveView overwrites it from the
     * manager. Level 4 or higher is treated as the top level: the value row is hidden and the max
     * animation loops.
     */
    private int mCurLevel = 1;

    private static final String TAG = "KcalFragment";
    /* 上一次的消耗，用于增长显示 */
    private int mTotalKcalShow;
    private Random random;
    private boolean canShowKcalStatusAnim = false;

    /**
     * Manager total at the previous tick; each tick measures its gap against this value and then
     * replaces it.
     */
    private double mTotalKcalReal;

    /**
     * Plays the level-up sounds chosen in onLevel.
     */
    private BizMediaPlayer levelMediaPlayer;

    /**
     * Bound to the main looper; each tick message posts the next one 200 ms later, so the tick
     * keeps running until onDestroyView removes the pending message.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_KCAL_INTEERVAL:
                    // scale the kcal gained since the last tick to a wave amplitude (0..100)
                    double totalKcal = KcalCalculateManager.getInstance().getTotalKcal();
                    double gapKcal = totalKcal - mTotalKcalReal;
                    // Worked example: a gap equal to the divisor gives 100, and half of it gives
                    // 50.
                    int voiceSize = (int) Math.round(gapKcal / 0.13199999928474426 * 100);
                    // Any size above 90 is replaced by a random value from 91 to 100, because
                    // nextInt(10) yields 0 to 9.
                    if (voiceSize > 90) {
                        voiceSize = random.nextInt(10) + 1 + 90;
                    }
                    if (voiceSize > 100) {
                        voiceSize = 100;
                    }
                    vwvKcalStatus.addBodyDynamic(voiceSize, 10);
                    // The snapshot is updated only after the gap is computed, so the next tick
                    // measures only the calories added since this one.
                    mTotalKcalReal = totalKcal;

                    // The tick schedules itself again after 200 ms.
                    Message message = handler.obtainMessage(MSG_KCAL_INTEERVAL);
                    handler.sendMessageDelayed(message, 200);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void initView(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        super.initView(contentView, savedInstanceState);

        LogHelper.i(TAG, "initView");

        rrbvKcalStatus = contentView.findViewById(R.id.rbv_motion_kcal_status);
        fnvKcalValue = contentView.findViewById(R.id.fnv_motion_kcal_value);
        vwvKcalStatus = contentView.findViewById(R.id.vwv_kcal_status);
        mwhKcalStatus = contentView.findViewById(R.id.mwh_motion_kcal_status);

        lavStageComplete = contentView.findViewById(R.id.lav_stage_complete);
        llKcalValue = contentView.findViewById(R.id.ll_kcal_value);

        levelMediaPlayer = new BizMediaPlayer();

        // Must run before the level check at the end of this method, because it loads mCurLevel
        // from the manager.
        initMultiWaveView();
        // The animator listener is attached before any playAnimation call here, so
        // onAnimationStart can hide the value row.
        initLottieView();
        random = new Random();
        CourseModel courseModel = getCourseModel();
        // With no current course, the manager keeps whatever target it already had.
        if (courseModel != null) {
            KcalCalculateManager.getInstance().setCurCourseTargetKcal(courseModel.consumedCalories);
        }
        KcalCalculateManager.getInstance().addKcalCalculateListener(onKcalCalculateListener);
        // The total is recorded before the tick starts, so the first gap counts only calories
        // added after this point.
        mTotalKcalReal = KcalCalculateManager.getInstance().getTotalKcal();
        startVoiceWaveInterval();

        // The total is floored for display, for example 12.7 becomes 12.
        mTotalKcalShow = (int) Math.floor(mTotalKcalReal);
        fnvKcalValue.setTargetNumber(String.valueOf(mTotalKcalShow), "SELF_INCREASE");
        // A fragment that opens at level 4 or higher shows the looping max animation instead of
        // the number.
        if (mCurLevel >= 4) {
            llKcalValue.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(llKcalValue, View.INVISIBLE);
            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_max.json");
            lavStageComplete.loop(true);
            lavStageComplete.playAnimation();
        }

    }

    /**
     * Start shows the animation and hides the value row. End restores the row below level 4 or
     * hides the wave gauge at the top level, then hides the animation. Cancel only hides the
     * animation.
     */
    private void initLottieView() {
        lavStageComplete.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (lavStageComplete.getVisibility() != View.VISIBLE) {
                    lavStageComplete.setVisibility(View.VISIBLE);
                }
                if (llKcalValue.getVisibility() == View.VISIBLE) {
                    llKcalValue.setVisibility(View.INVISIBLE);
                    VdsAgent.onSetViewVisibility(llKcalValue, View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCurLevel < 4) {
                    if (llKcalValue.getVisibility() != View.VISIBLE) {
                        llKcalValue.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(llKcalValue, View.VISIBLE);
                    }
                } else {
                    if (mwhKcalStatus.getVisibility() == View.VISIBLE) {
                        mwhKcalStatus.setVisibility(View.INVISIBLE);
                        VdsAgent.onSetViewVisibility(mwhKcalStatus, View.INVISIBLE);
                    }

                }
                if (lavStageComplete.getVisibility() == View.VISIBLE) {
                    lavStageComplete.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (lavStageComplete.getVisibility() == View.VISIBLE) {
                    lavStageComplete.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Pending ticks are removed before one is sent, so calling this twice still leaves a single
     * chain.
     */
    private void startVoiceWaveInterval() {
        if (handler != null) {
            handler.removeMessages(MSG_KCAL_INTEERVAL);
            Message message = handler.obtainMessage(MSG_KCAL_INTEERVAL);
            handler.sendMessage(message);
        }
    }

    /**
     * Loads the level and the progress within that level from the manager and applies them to the
     * gauge.
     */
    private void initMultiWaveView() {
        mCurLevel = KcalCalculateManager.getInstance().getCurrentLevel();
        float progressInCurLevel = KcalCalculateManager.getInstance().getProgressInCurLevel();
        mwhKcalStatus.setWaves("0,0,1,1,25\n" +
                "90,0,1,1,25");
        mwhKcalStatus.setGradientStatus(mCurLevel);
        mwhKcalStatus.setProgress(progressInCurLevel);

    }

    /**
     * Both callbacks do their view work inside Runnables posted through UIHandler instead of
     * changing views inside the callback.
     */
    KcalCalculateManager.OnKcalCalculateListener onKcalCalculateListener = new KcalCalculateManager.OnKcalCalculateListener() {
        @Override
        public void onCalculate(double curKcal, double totalKcal) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    showKcalStatus(curKcal);
                    showKcalIncrease(totalKcal);
                }
            });
        }

        @Override
        public void onLevel(final int curLevel, final float progressInCurLevel) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.i(TAG, "onLevel mCurLevel " + mCurLevel + " curLevel " + curLevel);
                    // A sound and an animation play only when the level rises. For example, going
                    // from 2 to 3 plays the 2_3 sound and the rocket animation, and going from 3
                    // to 4 plays the complete sound and loops the max animation.
                    if (mCurLevel < curLevel) {
                        if (curLevel == 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_2_3);
                        } else if (curLevel > 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_complete);
                        } else {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up);
                        }
                        if (lavStageComplete.getVisibility() != View.VISIBLE) {
                            lavStageComplete.setVisibility(View.VISIBLE);
                        }

                        if (curLevel >= 4) {
                            llKcalValue.setVisibility(View.INVISIBLE);
                            VdsAgent.onSetViewVisibility(llKcalValue, View.INVISIBLE);
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_max.json");
                            LogHelper.i(TAG, "lottie/json/lottie_ysbs_kcal_max.json");
                            lavStageComplete.loop(true);
                        } else {
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_rocket.json");
                            LogHelper.i(TAG, "lottie/json/lottie_ysbs_kcal_rocket.json");
                        }
                        lavStageComplete.playAnimation();
                        // Stored after playing, so a repeated onLevel call with the same level
                        // plays nothing, and onAnimationEnd sees the new level.
                        mCurLevel = curLevel;

                    }

                    // The gauge is updated on every call, even when the level has not risen.
                    mwhKcalStatus.setGradientStatus(curLevel);
                    mwhKcalStatus.setProgress(progressInCurLevel);
                }
            });
        }
    };

    private void showKcalStatus(double curKcal) {
        // Does nothing while canShowKcalStatusAnim is false.
        if (!canShowKcalStatusAnim) {
            return;
        }
        rrbvKcalStatus.showNormal();
    }

    /**
     * 数字开始变化
     */
    private void showKcalIncrease(double totalKcal) {
        int i = (int) Math.floor(totalKcal);
        // The displayed number only goes up: with 12 shown, a total of 12.9 changes nothing, while
        // 13.1 flips the display to 13.
        if (i > mTotalKcalShow) {
            fnvKcalValue.setTargetNumber(String.valueOf(i), "SELF_INCREASE");
            mTotalKcalShow = i;
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_kcal;
    }

    @Override
    public void onDestroyView() {
        // Stops the tick and detaches the listener before super tears down the view, so neither
        // can update views after this point.
        handler.removeMessages(MSG_KCAL_INTEERVAL);
        KcalCalculateManager.getInstance().removeKcalCalculateListener(onKcalCalculateListener);
        super.onDestroyView();
    }


    /**
     * Supplies the course whose consumedCalories becomes the manager's target; the base class
     * reads it from CourseService.
     */
    public CourseModel getCourseModel() {
        return CourseService.getInstance().currentCourse();
    }
}
