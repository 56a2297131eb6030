/*
 * Drives a course as a sequence of motions, indexed by currentIndex. courseDidLoad picks a start
 * index: 0, or one past a recovered logger's index. loadMotion then builds a fresh
 * MotionController and BaseFloaterController for that motion, logs it and enters its first scene.
 * When a motion asks to finish, courseShouldEnterNextMotion unloads it and either loads the next
 * one or exits the course after the last. Playback progress goes to the current motion controller.
 * courseWillUnload unsubscribes from the bus and releases the state.
 */
package com.rennorel.android.biz.course.discipline.controller;

import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.controller.motion.BaseFloaterController;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataLogger;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.greenrobot.eventbus.Subscribe;

/**
 * 一节教学课 / 体测 / 新手教程的控制：逐个加载动作（动作控制、浮层控制、训练数据记录），
 * 按动作推进场景，相机帧分给动作和浮层，训练中的骨骼用于计算卡路里，最后一个动作结束后退出课程。
 */
public class CourseController implements ITimeline {
    private static final String TAG = "CourseController";

    /**
     * Replaced on every loadMotion and nulled after the last motion and in courseWillUnload; the
     * listeners and event handlers below check it before use.
     */
    public MotionController currentMotionController;
    public ExerciseDataLogger dataLogger;

    private BaseFloaterController floaterController;
    private CourseModel courseModel;
    /**
     * Index into courseModel.motionList of the loaded motion; -1 until the first loadMotion.
     */
    private int currentIndex = -1;

    /**
     * 动作控制回调课程
     */
    public interface MotionListener {
        void onMotionExerciseDidStart();

        void onMotionShouldFinish();

        /**
         * 训练中的相机帧（给浮层）
         */
        void onMotionFrame(ProxyFrame proxyFrame, int sampleIndex);
    }

    /**
     * Shared by every MotionController this course creates, so callbacks reach whichever floater
     * controller is current when they fire.
     */
    private final MotionListener motionListener = new MotionListener() {
        @Override
        public void onMotionExerciseDidStart() {
            if (floaterController != null) {
                // Floaters load only when the exercise starts, not when the motion loads.
                floaterController.loadFloaters();
            }
        }

        @Override
        public void onMotionShouldFinish() {
            // Deferred to the UI handler, so the next motion is entered on the UI thread after the
            // calling code returns.
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    CourseService.getInstance().enterNextMotion();
                }
            });
        }

        @Override
        public void onMotionFrame(ProxyFrame proxyFrame, int sampleIndex) {
            // Read once into a local, because loadMotion or unloadCurrentMotion can replace or
            // null the field between the check and the call.
            BaseFloaterController controller = floaterController;
            if (controller != null) {
                controller.motionShouldUpdateImage(proxyFrame, sampleIndex);
            }
        }
    };

    public void courseDidLoad(CourseModel model, boolean isRecover) {
        AliLogManager.loge(TAG, "courseDidLoad isRecover " + isRecover);
        this.courseModel = model;
        int startIndex = 0;
        // A recovered logger is used only if it rebuilt its model. Example: a recovered
        // currentIndex of 2 resumes at index 3, with the kcal total restored to lastMotionKcal.
        if (isRecover) {
            ExerciseDataLogger recovered = new ExerciseDataLogger().buildFromRecover();
            if (recovered != null && recovered.model != null) {
                dataLogger = recovered;
                // 恢复时从记录的下一个动作开始
                startIndex = recovered.currentIndex + 1;
                KcalCalculateManager.getInstance().setTotalKcal(recovered.lastMotionKcal);
                dataLogger.courseRecovery();
            }
        }
        // A new logger is started when no recovered one was taken and none is held.
        if (dataLogger == null) {
            dataLogger = new ExerciseDataLogger();
            dataLogger.courseDidLoad();
        }
        // Registers before any motion loads, so skeleton and round-count events from the first
        // motion are received.
        EventBusManager.register(this);
        EventBusManager.post(new EventBusEvents.CourseDidLoadEvent());

        // With nothing to train, the course exits as complete on the next UI turn. This includes a
        // recovery past the end, for example index 4 in a 5-motion list giving 5.
        if (model == null || model.motionList == null || startIndex >= model.motionList.size()) {
            LogHelper.i(TAG, "courseDidLoad no motion to train");
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    CourseService.getInstance().exitCourse(true);
                }
            });
            return;
        }
        loadMotion(startIndex, true);
    }

    private void loadMotion(int index, boolean isFirst) {
        currentIndex = index;
        MotionModel motionModel = courseModel.motionList.get(index);
        LogHelper.i(TAG, "loadMotion " + index + " " + (motionModel == null ? "null" : motionModel.motionName));
        // A null entry is skipped: currentIndex is already set, so courseShouldEnterNextMotion
        // moves on to index + 1.
        if (motionModel == null) {
            courseShouldEnterNextMotion();
            return;
        }
        // isFirst becomes showPuttingPattern, so only the first motion this load starts with may
        // show phone placement.
        currentMotionController = new MotionController(courseModel.isTC(), isFirst, motionListener);
        currentMotionController.motionDidLoad(motionModel);
        floaterController = new BaseFloaterController();
        floaterController.motionDidLoad(motionModel);
        dataLogger.motionDidLoad(motionModel, index);
        // Entered last, because the first scene can start the exercise at once when earlier scenes
        // are skipped, and that start needs the floater controller to exist.
        currentMotionController.enterFirstScene();
    }

    private void unloadCurrentMotion(boolean isComplete) {
        if (floaterController != null) {
            floaterController.motionWillUnload(isComplete);
            floaterController = null;
        }
        if (currentMotionController != null) {
            dataLogger.motionWillUnload();
            currentMotionController.motionWillUnload(isComplete);
        }
    }

    /**
     * 当前动作结束，进入下一个；没有下一个时课程完成
     */
    public void courseShouldEnterNextMotion() {
        if (courseModel == null) {
            return;
        }
        unloadCurrentMotion(true);
        // With 3 motions and currentIndex 2, next is 3, so the course exits as complete.
        int next = currentIndex + 1;
        if (courseModel.motionList == null || next >= courseModel.motionList.size()) {
            currentMotionController = null;
            LogHelper.i(TAG, "last motion finished");
            CourseService.getInstance().exitCourse(true);
            return;
        }
        loadMotion(next, false);
    }

    /**
     * @param isComplete 课程是否完整结束
     */
    public void courseWillUnload(boolean isComplete) {
        EventBusManager.unregister(this);
        unloadCurrentMotion(isComplete);
        currentMotionController = null;
        if (dataLogger != null) {
            // 课程已结束（完成或退出），不再需要恢复数据
            dataLogger.courseWillUnload(true);
        }
        KcalCalculateManager.getInstance().stopCalculate();
        courseModel = null;
    }

    @Override
    public void onTimelineProcess(long position, long totalDuration) {
        if (currentMotionController != null) {
            currentMotionController.onTimelineProcess(position, totalDuration);
        }
    }

    @Override
    public void onTimelineComplete() {
        if (currentMotionController != null) {
            currentMotionController.onTimelineComplete();
        }
    }

    /**
     * 训练中的每一帧骨骼交给浮层（触碰）和卡路里计算
     */
    @Subscribe
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        // Skeleton frames count toward calories only while the current motion is exercising.
        MotionController controller = currentMotionController;
        if (event.model == null || controller == null || !controller.isExercising || controller.model == null) {
            return;
        }
        KcalCalculateManager.KcalCalculateModel model = new KcalCalculateManager.KcalCalculateModel();
        model.originalSkeletonModel = event.model;
        model.currentMotionModel = controller.model;
        KcalCalculateManager.getInstance().calculate(model);
    }

    /**
     * 计数达到目标：设置了达标退出的动作直接进入下一个
     */
    @Subscribe
    public void onEvent(EventBusEvents.FloaterRoundCountCompleteEvent event) {
        MotionController controller = currentMotionController;
        // Only motions flagged goalAchievedExit end early, and isFinished is set before advancing.
        if (controller == null || controller.model == null || !controller.model.goalAchievedExit) {
            return;
        }
        controller.model.isFinished = true;
        CourseService.getInstance().enterNextMotion();
    }
}
