/*
 * Drives a guided course from the video clock. courseDidLoad picks a data logger, builds the
 * shared dance engine for dance courses and registers for skeleton events. videoSeekTiming then
 * maps each timestamp to a motion, swaps the per-motion controller when the motion changes, feeds
 * the dance engine and the current controller, and logs elapsed seconds.
 * currentMotionExerciseDidStart opens the calorie window that onEvent uses for each skeleton
 * frame, and switchMotion closes it again. courseWillUnload tears everything down and must follow
 * courseDidLoad.
 */
package com.rennorel.android.biz.course.accompany.controller.course;

import com.rennorel.android.biz.course.accompany.constant.AccompanyEvents;
import com.rennorel.android.biz.course.accompany.controller.motion.YSBSMotionController;
import com.rennorel.android.biz.course.accompany.exercise.YSBSExerciseDataLogger;
import com.rennorel.android.biz.course.accompany.exercise.YSJDExerciseDataLogger;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.engine.YSJDRuleEngine;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 伴练课程控制器：按视频时间选出当前动作，每个动作一个 YSBSMotionController（位置引擎、规则引擎），
 * 训练阶段用骨骼计算卡路里，记录训练数据。跳舞课程整节课共用一个 YSJDRuleEngine 按视频时间给节拍打分。
 */
public class YSBSCourseController {
    private static final String TAG = "YSBSCourseController";

    public YSBSMotionController currentMotionController;
    public YSBSExerciseDataLogger dataLogger;

    private CourseModel mCourseModel;
    private boolean mIsJustDance;
    private YSJDRuleEngine mDanceRuleEngine;
    // 当前动作已进入计数阶段，此后的骨骼才计算卡路里
    private volatile boolean mIsMotionExercising;
    /**
     * Last whole second that was logged; -1 so that second 0 is logged too.
     */
    private long mLastSecond = -1;

    public void courseDidLoad(CourseModel courseModel) {
        mCourseModel = courseModel;
        mIsJustDance = courseModel != null && (courseModel.isWLQK() || courseModel.isTaskDance());
        dataLogger = mIsJustDance ? new YSJDExerciseDataLogger() : new YSBSExerciseDataLogger();
        dataLogger.courseDidLoad();
        if (mIsJustDance && courseModel.motionList != null && !courseModel.motionList.isEmpty()) {
            // 节拍打分贯穿整首舞曲，不随动作切换重建
            mDanceRuleEngine = new YSJDRuleEngine(courseModel.motionList.get(0));
        }
        // Registering lets onEvent receive skeleton events; courseWillUnload unregisters.
        EventBusManager.register(this);
        LogHelper.i(TAG, "courseDidLoad dance " + mIsJustDance);
    }

    public void courseWillUnload() {
        // Unregistered first so no skeleton event arrives in the middle of teardown.
        EventBusManager.unregister(this);
        if (currentMotionController != null) {
            currentMotionController.motionWillUnload(false);
            currentMotionController = null;
        }
        if (mDanceRuleEngine != null) {
            mDanceRuleEngine.unloadAllRules();
            mDanceRuleEngine = null;
        }
        if (dataLogger != null) {
            dataLogger.courseWillUnload();
        }
        mIsMotionExercising = false;
        mCourseModel = null;
    }

    /**
     * 视频进度（毫秒）
     */
    public void videoSeekTiming(long currentTime, long duration) {
        if (mCourseModel == null) {
            return;
        }
        MotionModel motionModel = motionModelWithTime(currentTime);
        // Motions are compared by reference, so a different instance means a new motion. A null
        // result, in a gap or before the first motion, keeps the current controller.
        if (motionModel != null && (currentMotionController == null || currentMotionController.model != motionModel)) {
            switchMotion(motionModel);
        }
        if (mDanceRuleEngine != null) {
            mDanceRuleEngine.onTimelineProcess(currentTime, duration);
        }
        if (currentMotionController != null && currentMotionController.model != null) {
            long second = currentTime / 1000;
            // Logs once per whole second, not on every progress tick.
            if (second != mLastSecond) {
                mLastSecond = second;
                // 动作已训练的视频时长（秒）
                dataLogger.saveCurrentMotionVideoInfo(Math.max(0, second - (long) currentMotionController.model.motionStartTime));
            }
            currentMotionController.videoSeekTiming(currentTime, duration);
        }
    }

    /**
     * 位置锁定成功后开始计数：规则、开始音频、卡路里计时
     */
    public void currentMotionExerciseDidStart() {
        if (currentMotionController == null || currentMotionController.model == null) {
            return;
        }
        // Set even when the controller has no rule engine, so calories are still counted.
        mIsMotionExercising = true;
        if (currentMotionController.ruleEngine != null) {
            currentMotionController.motionExerciseDidStart();
        }
    }

    private void switchMotion(MotionModel motionModel) {
        if (currentMotionController != null) {
            dataLogger.saveCurrentMotionKcal();
            dataLogger.motionWillUnload();
            currentMotionController.motionWillUnload(true);
        }
        // Calorie counting pauses until the new motion's exercise starts.
        mIsMotionExercising = false;
        // 有保持时长的动作按静态动作计算卡路里
        KcalCalculateManager.getInstance().setStaticMotion(motionModel.holdingTime > 0);

        // The controller type follows whether the shared dance engine exists.
        YSBSMotionController controller = mDanceRuleEngine != null ? new YSJDMotionController() : new YSBSMotionController();
        controller.motionDidLoad(motionModel);
        currentMotionController = controller;
        // The index is the motion's position in the course list, -1 if indexOf cannot find it.
        dataLogger.motionDidLoad(motionModel, mCourseModel.motionList.indexOf(motionModel));

        AccompanyEvents.MotionDidLoad event = new AccompanyEvents.MotionDidLoad();
        event.motionModel = motionModel;
        EventBusManager.post(event);
        LogHelper.i(TAG, "motion " + motionModel.motionName + " [" + motionModel.motionStartTime + ", " + motionModel.motionFinishTime + ")");
    }

    /**
     * 覆盖该时间（整秒）的动作；动作之间的空隙沿用上一个动作
     */
    private MotionModel motionModelWithTime(long currentTime) {
        List<MotionModel> motionList = mCourseModel.motionList;
        if (motionList == null) {
            return null;
        }
        // Whole seconds, truncated: 29,999 ms → 29, so a motion [0, 30) still covers it; intervals
        // include the start and exclude the finish.
        int currentSecond = (int) (currentTime / 1000L);
        for (MotionModel model : motionList) {
            if (model != null && model.motionStartTime <= currentSecond && model.motionFinishTime > currentSecond) {
                return model;
            }
        }
        return null;
    }

    @Subscribe
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        // Read once so the checks and the calculation use the same controller even if a switch
        // happens in between.
        YSBSMotionController controller = currentMotionController;
        if (event.model == null || !mIsMotionExercising || controller == null || controller.model == null) {
            return;
        }
        KcalCalculateManager.KcalCalculateModel model = new KcalCalculateManager.KcalCalculateModel();
        model.originalSkeletonModel = event.model;
        model.currentMotionModel = controller.model;
        KcalCalculateManager.getInstance().calculate(model);
    }

    /**
     * 跳舞课程的动作：帧交给整节课共用的节拍引擎，动作卸载时不卸载该引擎
     */
    private class YSJDMotionController extends YSBSMotionController {
        @Override
        public void buildMotionRuleEngine() {
            // Shares the course-wide engine instead of building one for each motion.
            ruleEngine = mDanceRuleEngine;
        }

        @Override
        public void motionWillUnload(boolean finished) {
            // The reference is cleared before the base unload, so that step does not see the
            // shared engine; courseWillUnload unloads the engine.
            ruleEngine = null;
            super.motionWillUnload(finished);
        }
    }
}
