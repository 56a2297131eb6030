/*
 * Declares the scene entry points for the accompany course: the more dialog shown on an activity
 * with its listener, and the course main, phone-placement and screen-cast scenes opened from a
 * Context.
 */
package com.rennorel.android.biz.course.accompany.service;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.biz.course.view.MoreDialog;

/**
 * 伴练课程的界面入口
 */
public interface IYSBSCourseServiceContainer {
    void enterMoreScene(FragmentActivity activity, MoreDialog.MoreListener listener);

    void enterCourseMainScene(Context context);

    void enterPuttingPatternScene(Context context);

    void enterCastScreenScene(Context context);
}
