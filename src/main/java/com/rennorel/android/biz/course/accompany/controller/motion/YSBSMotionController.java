/*
 * Drives one motion through load, guide and exercise stages using video playback time, posting
 * AccompanyEvents at each transition. videoSeekTiming acts as the clock: it picks guide or
 * exercise from the current second and posts the motion's remaining seconds. Entering exercise
 * either marks the position lock as passed or starts the position engine. coverLocateDidSuccess
 * and motionExerciseDidStart are public, so other code can also report the lock result and the
 * start of counting. Starting to count loads trigger rules, plays the start audio and starts the
 * calorie timer.
 */
package com.rennorel.android.biz.course.accompany.controller.motion;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.constant.AccompanyEvents;
import com.rennorel.android.biz.course.controller.motion.BaseMotionController;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.SoundEffectPlayer;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.UIHandler;

public class YSBSMotionController extends BaseMotionController {
    private static final String TAG = "YSBSMotionController";

    // 动作阶段
    private int motionState = 0;

    // 与时间对应，动作阶段 0 未开始 1已加载
    private static final int YSBSMotionStateMotionUnload = 0;
    /**
     * These are the values motionState takes. Load and unload set it directly, and videoSeekTiming
     * moves it into guide or exercise. Each transition method returns early when the state already
     * holds its value, so its events fire once per entry.
     */
    private static final int YSBSMotionStateMotionLoad = 1;
    private static final int YSBSMotionStateMotionGuide = 2;
    private static final int YSBSMotionStateMotionExercise = 3;

    //MotionExerciseState
    private int motionExerciseState = YSBSMotionExerciseStateUnknown;
    // 与用户操作对应，动作训练阶段的子阶段
    private static final int YSBSMotionExerciseStateUnknown = -1;
    /**
     * motionExerciseState holds one of these. It is changed only by coverLocateDidStart,
     * coverLocateDidSuccess and motionExerciseDidStart, each of which returns early when the field
     * already holds its value.
     */
    private static final int YSBSMotionExerciseStateLocate = 0;
    private static final int YSBSMotionExerciseStateLocateSuccess = 1;
    private static final int YSBSMotionExerciseStateCounting = 2;

    /**
     * Starts at 0, so a first remaining value of 0 counts as unchanged and posts no event.
     */
    private int lastRemainingTime;

    @Override
    public void motionDidLoad(MotionModel motionModel) {
        super.motionDidLoad(motionModel);

        motionState = YSBSMotionStateMotionLoad;

        LogHelper.i(TAG, "Accompany motionDidLoad || motionState = YSBSMotionStateMotionLoad");
    }

    @Override
    public void motionWillUnload(boolean finished) {
        super.motionWillUnload(finished);

        motionState = YSBSMotionStateMotionUnload;

        LogHelper.i(TAG, "Accompany motionWillUnload || motionState = YSBSMotionStateMotionUnload");
    }

    @Override
    public void motionDidPaused() {
        super.motionDidPaused();

        LogHelper.i(TAG, "Accompany motionDidPaused ");
    }

    @Override
    public void motionDidResumed() {
        super.motionDidResumed();

        LogHelper.i(TAG, "Accompany motionDidResumed ");
    }

    /**
     * currentTime is divided by 1000 into whole seconds, so it is taken as milliseconds. duration
     * is not read.
     */
    public void videoSeekTiming(long currentTime, long duration) {
        if (motionState == YSBSMotionStateMotionUnload) { // 动作未加载
            return;
        }

        int currentSeconds = (int) (currentTime / 1000);

        // Example: with motionStartTime 10 and exerciseStartTime 20, a position of 12,345 ms gives
        // second 12, which is the guide stage. Both bounds are inclusive. Any second outside that
        // range, including one before motionStartTime, enters the exercise stage.
        if (currentSeconds >= model.motionStartTime && currentSeconds <= model.exerciseStartTime) {
            motionGuideDidStart();
        } else {
            enterExerciseStage();
        }

        // With motionFinishTime 40 and second 12, this gives 28. The event fires only when the
        // whole-second value changes, so even with several callbacks per second, the finish sound
        // at remaining 1 plays once.
        int remainingTime = (int) (model.motionFinishTime - currentSeconds);

        if (remainingTime != lastRemainingTime) {
            AccompanyEvents.MotionDuration event = new AccompanyEvents.MotionDuration();

            event.remainingTime = remainingTime;

            EventBusManager.post(event);

            lastRemainingTime = remainingTime;

            if (remainingTime == 1) {
                playMotionFinishAudio();
            }

            LogHelper.i(TAG, "motionDuration.remainingTime:" + event.remainingTime);
        }
    }

    /**
     * 播放动作结束音
     */
    public void playMotionFinishAudio() {
        SoundEffectPlayer.getInstance().startByRaw(
                BizApplication.getInstance(),
                R.raw.ysca_bs_motion_finish);
    }

    // 开始讲解
    private void motionGuideDidStart() {
        if (motionState == YSBSMotionStateMotionGuide) {
            return;
        }

        motionState = YSBSMotionStateMotionGuide;

        EventBusManager.post(new AccompanyEvents.MotionGuideDidStartEvent());

        LogHelper.i(TAG, "Accompany motionGuideDidStart 开始讲解 || motionState = YSBSMotionStateMotionGuide");
    }

    // 进入训练阶段
    private void enterExerciseStage() {
        if (motionState == YSBSMotionStateMotionExercise) {
            return;
        }

        motionState = YSBSMotionStateMotionExercise;

        LogHelper.i(TAG, "Accompany enterExerciseStage 进入训练阶段 || motionState = YSBSMotionStateMotionExercise");

        // Both shortcuts mark the lock as passed at once, and coverLocateDidSuccess then unloads
        // the position engine. Only when neither shortcut applies does the position engine start
        // processing.
        if (model.skipPositionLockScene) { // 跳过位置锁定
            coverLocateDidSuccess();
            return;
        }

        if (!model.maskLayer.enableDynamicLock) { // 动态锁定未开启，不需要位置锁定
            coverLocateDidSuccess();
            return;
        }

        // 锁定位置
        coverLocateDidStart();
    }

    // 开始触发位置锁定
    private void coverLocateDidStart() {
        if (motionExerciseState == YSBSMotionExerciseStateLocate) {
            return;
        }

        motionExerciseState = YSBSMotionExerciseStateLocate;

        if (this.positionEngine != null) {
            this.positionEngine.startProcessing();
        }

        EventBusManager.post(new AccompanyEvents.MotionExerciseStateLocateEvent());

        LogHelper.i(TAG, "Accompany coverLocateDidStart 开始触发位置锁定 || motionExerciseState = YSBSMotionExerciseStateLocate");
    }

    // 位置锁定成功
    public void coverLocateDidSuccess() {
        if (motionExerciseState == YSBSMotionExerciseStateLocateSuccess) {
            return;
        }

        motionExerciseState = YSBSMotionExerciseStateLocateSuccess;

        EventBusManager.post(new AccompanyEvents.MotionExerciseStateLocateSuccessEvent());

        LogHelper.i(TAG, "Accompany coverLocateDidSuccess 不需要位置锁定 || motionExerciseState = YSBSMotionExerciseStateLocateSuccess");

        unloadPositionEngine();
    }

    // 进入动作开始计数阶段
    public void motionExerciseDidStart() {
        if (motionExerciseState == YSBSMotionExerciseStateCounting) {
            return;
        }

        motionExerciseState = YSBSMotionExerciseStateCounting;

        // 延迟加载触发规则
        UIHandler.postDelayed(500, new Runnable() {
            @Override
            public void run() {
                // This runs 500 ms after counting starts, on the UI handler, and reads ruleEngine
                // again at that time. ruleEngine.startProcessing below runs immediately.
                if (ruleEngine != null) {
                    ruleEngine.loadTriggerRules();
                }
            }
        });

        if (model.startAudio != null) {
            // audioType 3 plays the file identified by ossFileId. Any other type looks up a raw
            // resource by audioFileName. A null startAudio plays nothing.
            if (model.startAudio.audioType == 3) { // 音频获取方式为从oss拉取
                MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), model.startAudio.ossFileId);
            } else {
                MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), CommonFactory.getRawId(BizApplication.getInstance(), model.startAudio.audioFileName));
            }
        }

        ruleEngine.startProcessing();

        KcalCalculateManager.getInstance().startCalculateTimer();
    }
}
