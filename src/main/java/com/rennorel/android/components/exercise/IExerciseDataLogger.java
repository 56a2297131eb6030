/*
 * Hooks for a course run: the course loads or is recovered, each motion loads with its index and
 * unloads, then the course unloads.
 */
package com.rennorel.android.components.exercise;

import com.rennorel.android.biz.course.model.MotionModel;

/**
 * 课程训练数据记录的生命周期
 */
public interface IExerciseDataLogger {
    void courseDidLoad();

    void courseRecovery();

    void courseWillUnload(boolean forcedExit);

    void motionDidLoad(MotionModel motionModel, int index);

    void motionWillUnload();
}
