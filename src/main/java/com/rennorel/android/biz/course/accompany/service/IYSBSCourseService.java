/*
 * Declares the accompany-course service. It starts a course from a course model or from a single
 * motion, pauses through the more dialog and resumes, and exits with an entrance code. It also
 * reports the current course and motion, and whether they use portrait screen. Camera frames with
 * their orientation, video seek progress and video completion are fed into it.
 */
package com.rennorel.android.biz.course.accompany.service;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;

/**
 * 伴练课程服务
 */
public interface IYSBSCourseService {
    void pauseMotion(FragmentActivity activity, MoreDialog.MoreListener listener);

    void resumeMotion();

    void exitCourse(int entrance);

    MotionModel currentMotion();

    CourseModel currentCourse();

    boolean isPortraitScreenCourse();

    boolean isCurrentMotionPortraitScreen();

    boolean isMotionPortraitScreen(MotionModel motionModel);

    void didUpdateImage(ProxyFrame proxyFrame, int orientation);

    void startCourseWithMotion(Context context, MotionModel model);

    void startCourseWithModel(Context context, CourseModel courseModel);

    void videoSeekTiming(long currentTime, long duration);

    void videoComplete();

    void currentMotionExerciseDidStart();
}
