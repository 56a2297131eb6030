/*
 * Runs one motion through its scenes. enterFirstScene goes to phone placement or straight on, and
 * each completion callback picks the next scene from the model's skip flags. Reaching the main
 * scene calls motionExerciseDidStart. Scenes are switched through CourseService's scene
 * controller, or through a new BaseCourseSceneController when that is null. A model that skips the
 * main scene finishes right after the animation, through the MotionListener.
 */
package com.rennorel.android.biz.course.discipline.controller;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.controller.motion.BaseMotionController;
import com.rennorel.android.biz.course.controller.scene.BaseCourseSceneController;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.engine.YSTCRuleEngine;
import com.rennorel.android.biz.course.model.AudioModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.UIHandler;

/**
 * 教学课 / 体测 / 新手教程的单个动作：按场景顺序推进
 * 摆放手机 -> 动作演示 -> 站位锁定 -> 动作训练，训练开始时加载规则、启动规则引擎和卡路里计时。
 * 训练开始后按 100 毫秒计时（记录已练时长）；体测动作用 YSTCRuleEngine，按这条时间轴判定节拍。
 */
public class MotionController extends BaseMotionController {
    private static final String TAG = "MotionController";
    /**
     * Tick length in ms; each unpaused tick adds 0.1 s to countdownHasGone.
     */
    private static final long TIMELINE_INTERVAL = 100;

    private final boolean isTC;
    private final boolean showPuttingPattern;
    private final CourseController.MotionListener motionListener;

    /**
     * 训练（规则判定）是否已开始
     */
    public volatile boolean isExercising;
    /**
     * Toggled by motionDidPaused and motionDidResumed. While it is set, the timeline keeps
     * rescheduling but does not advance.
     */
    private boolean isPaused;

    private long timelinePosition;
    /**
     * The runnable compares itself with this field, so replacing or nulling the field makes an
     * already-posted tick exit without rescheduling.
     */
    private Runnable timelineRunnable;

    /**
     * @param showPuttingPattern 是否先进入手机摆放场景（课程第一个动作）
     */
    public MotionController(boolean isTC, boolean showPuttingPattern, CourseController.MotionListener listener) {
        this.isTC = isTC;
        this.showPuttingPattern = showPuttingPattern;
        this.motionListener = listener;
    }

    @Override
    public void buildMotionRuleEngine() {
        // YSTCRuleEngine is built from the current model field.
        if (isTC) {
            ruleEngine = new YSTCRuleEngine(model);
        } else {
            super.buildMotionRuleEngine();
        }
    }

    /**
     * 进入该动作的第一个场景
     */
    public void enterFirstScene() {
        if (model == null) {
            return;
        }
        // The model's skipPuttingPatternScene overrides the constructor flag.
        if (showPuttingPattern && !model.skipPuttingPatternScene) {
            sceneController().enterPuttingPatternScene(BizApplication.getInstance());
        } else {
            motionPuttingPatternDidAdjustingCompleted();
        }
    }

    public void motionPuttingPatternDidAdjustingCompleted() {
        if (model == null) {
            return;
        }
        LogHelper.i(TAG, "motionPuttingPatternDidAdjustingCompleted " + model.motionName);
        if (model.skipAnimationScene) {
            // Skipping chains straight into the next step, so a model that skips every earlier
            // scene reaches the exercise inside enterFirstScene.
            motionAnimationDidPlayingCompleted();
        } else {
            sceneController().enterMotionAnimationScene(BizApplication.getInstance());
        }
    }

    public void motionAnimationDidPlayingCompleted() {
        if (model == null) {
            return;
        }
        LogHelper.i(TAG, "motionAnimationDidPlayingCompleted " + model.motionName);
        if (model.skipMotionScene) {
            // 只有演示的动作：直接进入下一个
            if (motionListener != null) {
                motionListener.onMotionShouldFinish();
            }
            return;
        }
        if (model.skipPositionLockScene) {
            // Without a lock scene, the position engine is released and training begins at once.
            unloadPositionEngine();
            sceneController().enterCourseMotionMainScene(BizApplication.getInstance());
            motionExerciseDidStart();
        } else {
            sceneController().enterLocatingUserPositionScene(BizApplication.getInstance());
            // The position engine starts processing only once the locating scene is shown.
            if (positionEngine != null) {
                positionEngine.startProcessing();
            }
        }
    }

    public void motionUserPositionIsLocated() {
        // The isExercising guard stops a repeated lock report from restarting the rules or the
        // timeline.
        if (model == null || isExercising) {
            return;
        }
        LogHelper.i(TAG, "motionUserPositionIsLocated " + model.motionName);
        // 之后的帧交给规则引擎
        unloadPositionEngine();
        sceneController().enterCourseMotionMainScene(BizApplication.getInstance());
        motionExerciseDidStart();
    }

    /**
     * 训练开始：加载规则、播放开始音频、启动规则引擎和卡路里计时
     */
    private void motionExerciseDidStart() {
        isExercising = true;
        // A positive holdingTime marks the motion as static for the calorie calculation.
        KcalCalculateManager.getInstance().setStaticMotion(model.holdingTime > 0);
        // Rules are loaded before processing starts, so the first frames are judged against them.
        if (ruleEngine != null) {
            ruleEngine.loadTriggerRules();
            ruleEngine.loadHoldingRules();
            ruleEngine.startProcessing();
        }
        playAudio(model.startAudio);
        KcalCalculateManager.getInstance().startCalculateTimer();
        if (motionListener != null) {
            motionListener.onMotionExerciseDidStart();
        }
        startTimeline();
    }

    private void playAudio(AudioModel audioModel) {
        if (audioModel == null) {
            return;
        }
        // audioType 3 plays the file named by ossFileId; any other type plays a raw resource
        // looked up by audioFileName.
        if (audioModel.audioType == 3) {
            MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), audioModel.ossFileId);
        } else {
            MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(),
                    CommonFactory.getRawId(BizApplication.getInstance(), audioModel.audioFileName));
        }
    }

    /**
     * 训练计时（每 100 毫秒，暂停时不走）：记录动作已练时长 countdownHasGone（秒）；
     * 体测动作同时按这个时间轴判定节拍，到动作时长为止
     */
    private void startTimeline() {
        timelinePosition = 0;
        // motionCountdown times 1000, so 30.5 gives 30500. A total of 0 turns off auto-completion,
        // because the end check needs total > 0.
        final long total = model == null ? 0 : (long) (model.motionCountdown * 1000);
        timelineRunnable = new Runnable() {
            @Override
            public void run() {
                // Ticks from a stopped or replaced timeline, or after the model is gone, end here
                // without rescheduling.
                if (timelineRunnable != this || model == null) {
                    return;
                }
                if (!isPaused) {
                    timelinePosition += TIMELINE_INTERVAL;
                    // After 25 unpaused ticks, the position is 2500 and countdownHasGone is 2.5.
                    model.countdownHasGone = timelinePosition / 1000.0;
                    if (isTC) {
                        CourseService.getInstance().onTimelineProcess(timelinePosition, total);
                    }
                }
                // Checked even while paused. For a total of 3000, the 30th unpaused tick completes
                // the motion and no further tick is posted.
                if (isTC && total > 0 && timelinePosition >= total) {
                    onTimelineComplete();
                    return;
                }
                UIHandler.postDelayed(TIMELINE_INTERVAL, this);
            }
        };
        // The first tick fires after one interval, so position 0 is never reported.
        UIHandler.postDelayed(TIMELINE_INTERVAL, timelineRunnable);
    }

    private void stopTimeline() {
        if (timelineRunnable != null) {
            UIHandler.removeCallbacks(timelineRunnable);
            timelineRunnable = null;
        }
    }

    @Override
    public void onTimelineProcess(long position, long totalDuration) {
        // Only rule engines that implement ITimeline receive progress.
        if (ruleEngine instanceof ITimeline) {
            ((ITimeline) ruleEngine).onTimelineProcess(position, totalDuration);
        }
    }

    @Override
    public void onTimelineComplete() {
        stopTimeline();
        if (ruleEngine instanceof ITimeline) {
            ((ITimeline) ruleEngine).onTimelineComplete();
        }
    }

    @Override
    public void motionShouldUpdateImage(ProxyFrame proxyFrame, int sampleIndex) {
        super.motionShouldUpdateImage(proxyFrame, sampleIndex);
        // The base class gets every frame; frames go on to the floaters only while exercising.
        if (isExercising && motionListener != null) {
            motionListener.onMotionFrame(proxyFrame, sampleIndex);
        }
    }

    @Override
    public void motionDidPaused() {
        isPaused = true;
        super.motionDidPaused();
    }

    @Override
    public void motionDidResumed() {
        isPaused = false;
        super.motionDidResumed();
    }

    @Override
    public void motionWillUnload(boolean isComplete) {
        // The timeline is stopped and isExercising cleared before the base unload, so no tick or
        // frame forwarding runs for the motion being released.
        stopTimeline();
        isExercising = false;
        super.motionWillUnload(isComplete);
    }

    private BaseCourseSceneController sceneController() {
        BaseCourseSceneController controller = CourseService.getInstance().mBaseCourseSceneController;
        // When CourseService holds no controller, a new fallback instance is created on every
        // call.
        return controller != null ? controller : new BaseCourseSceneController();
    }
}
