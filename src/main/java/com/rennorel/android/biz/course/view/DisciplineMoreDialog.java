/*
 * More menu for teaching courses. Orientation follows whether the current motion is portrait, and
 * the tracking hooks send this course type's events. Exit asks for confirmation before ending the
 * course.
 */
package com.rennorel.android.biz.course.view;

import android.content.pm.ActivityInfo;

import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.thirdparty.growingio.GIOManager;

/**
 * 教学课的更多菜单：继续、下一个交给监听者（恢复训练、跳到下一个动作），退出先确认，
 * 确认后结束课程并进入报告，取消则继续训练。
 */
public class DisciplineMoreDialog extends MoreDialog {

    @Override
    protected int getOrientation() {
        return CourseService.getInstance().isCurrentMotionPortrait()
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * The positive callback resumes through doOnContinue. The negative callback ends the course.
     */
    @Override
    public void doOnExit() {
        AlertManager.show(getChildFragmentManager(),
                "确定现在结束训练吗？",
                "结束训练",
                "继续训练", false,
                new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                        doOnContinue();
                    }

                    @Override
                    public void onNegative() {
                        // Steps run in this order: dismiss the dialog, call release on the hosting
                        // BaseActivity, set the motion status to false, notify the listener, and
                        // only then exit the course.
                        dismissAllowingStateLoss();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).release();
                        }
                        CourseService.getInstance().markMotionStatus(false);
                        if (listener != null) {
                            listener.onExit();
                        }
                        CourseService.getInstance().exitCourse(false);
                    }
                });
    }

    @Override
    public void trackGIOSW() {
        GIOManager.track("client_maincourse_more_sw");
    }

    @Override
    public void trackGIOExit() {
        GIOManager.track("client_maincourse_closebtn_ck");
    }

    @Override
    public void trackGIOContinue() {
        GIOManager.track("client_maincourse_continuebtn_ck");
    }
}
