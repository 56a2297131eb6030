/*
 * Switches between the screens of a course motion: the animation demo, phone placement,
 * user-position locating and the main exercise scene, plus the more dialog opened on a
 * BaseActivity with an action listener.
 */
package com.rennorel.android.biz.course.controller.scene;

import android.content.Context;

import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.core.BaseActivity;

/**
 * 课程各场景（页面）之间的跳转
 */
public interface ICourseSceneController {
    void enterMotionAnimationScene(Context context);

    void enterPuttingPatternScene(Context context);

    void enterLocatingUserPositionScene(Context context);

    void enterCourseMotionMainScene(Context context);

    void enterMoreScene(BaseActivity context, MoreDialog.MoreListener actionListener);
}
