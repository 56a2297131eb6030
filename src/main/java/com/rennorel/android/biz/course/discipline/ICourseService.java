/*
 * Course-facing operations. A course can be started from a model or a single motion, or recovered
 * with a Context; it can be paused through the more dialog, resumed, advanced or exited. Scene
 * completions (phone placement, animation, position lock) are reported back so the motion can move
 * on. didUpdateImage feeds camera frames, and markMotionStatus records whether the current motion
 * finished.
 */
package com.rennorel.android.biz.course.discipline;

import android.content.Context;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.core.BaseActivity;

/**
 * 训练（教学课、体测、新手教程）对外提供的功能
 */
public interface ICourseService {
    void pauseMotion(BaseActivity activity, MoreDialog.MoreListener listener);

    void resumeMotion();

    void enterNextMotion();

    void exitCourse(boolean complete);

    MotionModel currentMotion();

    CourseModel currentCourse();

    void puttingPatternAdjustingCompleted();

    void animationPlayingCompleted();

    void userPositionIsLocated();

    void didUpdateImage(ProxyFrame proxyFrame, int startFrameOrder);

    void startCourseWithMotion(MotionModel motionModel);

    void startCourseWithModel(CourseModel courseModel);

    void recoverCourseWithModel(Context context, CourseModel courseModel);

    void markMotionStatus(boolean isFinished);
}
