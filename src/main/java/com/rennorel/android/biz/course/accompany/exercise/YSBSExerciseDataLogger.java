/*
 * Before the base class totals the course, the still-loaded current motion has its calories saved
 * and its elapsed countdown recorded as completion time.
 */
package com.rennorel.android.biz.course.accompany.exercise;

import com.rennorel.android.components.exercise.ExerciseDataLogger;

/**
 * 伴练课程训练产生的数据：每个动作的报告（热量、训练时长、规则触发）和课程总时长。
 * 课程随视频结束或中途退出时，正在进行的动作还没有卸载，计算总时长时一并记下它的数据。
 */
public class YSBSExerciseDataLogger extends ExerciseDataLogger {

    @Override
    public void calculateCourseCompleteTime() {
        if (currentMotionData != null) {
            saveCurrentMotionKcal();
            // The completion time is however long the countdown had run, so a motion left early
            // counts only the time actually trained.
            currentMotionData.motionCompleteTime = (float) currentMotionData.countDownHasGone;
        }
        super.calculateCourseCompleteTime();
    }
}
