/*
 * More menu for the novice tutorial. It reuses DisciplineMoreDialog with the next action hidden,
 * reports its own tracking event names, and routes exit through a confirmation alert before
 * leaving the course.
 */
package com.rennorel.android.biz.course.view;

import android.view.View;

import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.thirdparty.growingio.GIOManager;

/**
 * 新手教程更多菜单
 */

public class WuKongMoreDialog extends DisciplineMoreDialog {

    @Override
    public void initView(View view) {
        super.initView(view);
        setHideNext(true);
    }

    @Override
    public void trackGIOSW() {
        GIOManager.track("client_rookie_more_sw");
    }

    @Override
    public void doOnExit() {
        showDoubleCheckWhenExit();
    }

    /**
     * Shows nothing when the dialog is detached from its activity. onPositive only closes the menu
     * and resumes motion; onNegative releases the host activity, marks motion as stopped and exits
     * the course.
     */
    private void showDoubleCheckWhenExit() {
        if (getActivity() != null) {
            AlertManager.show(getActivity().getSupportFragmentManager(), "确认退出新手教程吗？",
                    "确认退出", "继续", false, new AlertManager.AlertListener() {
                        @Override
                        public void onPositive() {
                            dismissAllowingStateLoss();
                            CourseService.getInstance().resumeMotion();
                        }

                        @Override
                        public void onNegative() {
                            // The host must be a BaseActivity, or this cast throws.
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.release();
                            CourseService.getInstance().markMotionStatus(false);
                            CourseService.getInstance().exitCourse(false);
                        }
                    });
        }
    }


    @Override
    public void trackGIOExit() {
        GIOManager.track("client_rookie_more__closebtn_ck");
    }

    @Override
    public void trackGIOContinue() {
        GIOManager.track("client_rookie_more__continuebtn_ck");
    }

}
