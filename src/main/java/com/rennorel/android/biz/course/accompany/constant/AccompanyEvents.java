/*
 * Groups the event classes posted on the event bus during a guided course; each is a plain holder,
 * and most have no fields.
 */
package com.rennorel.android.biz.course.accompany.constant;

import com.rennorel.android.biz.course.model.MotionModel;

/**
 * 伴练课程的事件，由 YSBSCourseController / YSBSMotionController 按视频时间发出
 */
public class AccompanyEvents {

    /**
     * 新动作加载（视频进入该动作的时间段）
     */
    public static class MotionDidLoad {
        /**
         * The motion that is now current, set before posting.
         */
        public MotionModel motionModel;
    }

    /**
     * 当前动作剩余秒数，每秒一次
     */
    public static class MotionDuration {
        /**
         * Seconds left in the current motion.
         */
        public int remainingTime;
    }

    /**
     * 动作讲解阶段开始
     */
    public static class MotionGuideDidStartEvent {
    }

    /**
     * 训练阶段开始，需要锁定位置
     */
    public static class MotionExerciseStateLocateEvent {
    }

    /**
     * 位置锁定成功（或无需锁定）
     */
    public static class MotionExerciseStateLocateSuccessEvent {
    }
}
