/*
 * Adapts the more-options dialog for a physical test. The next option is hidden, exiting asks for
 * confirmation through AlertManager, and the tracking hooks send physical-test event names to
 * GIOManager.
 */
package com.rennorel.android.biz.course.view;

import android.view.View;

import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.thirdparty.growingio.GIOManager;

public class PhysicalMoreDialog extends DisciplineMoreDialog{

    @Override
    public void initView(View view) {
        super.initView(view);
        // Runs after the parent's view setup so that the next option stays hidden.
        setHideNext(true);
    }

    @Override
    public void doOnExit() {
        // Exit shows the confirmation alert rather than leaving at once; the course only ends from
        // onNegative below.
        showDoubleCheckWhenExit();
    }

    private void showDoubleCheckWhenExit(){
        AlertManager.show(getChildFragmentManager(),
                "确定现在退出此项测试吗？",
                "结束并退出",
                "继续测试", false,
                new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                        // Closes this dialog and lets CourseService resume the motion.
                        dismissAllowingStateLoss();
                        CourseService.getInstance().resumeMotion();
                    }

                    @Override
                    public void onNegative() {
                        ((BaseActivity)getActivity()).release();
                        // Runs after the activity is released. It marks motion as stopped and then
                        // exits the course; getActivity must be a BaseActivity here or the cast
                        // throws.
                        CourseService.getInstance().markMotionStatus(false);
                        //退出课程
                        CourseService.getInstance().exitCourse(false);
                    }
                });
    }

    @Override
    public void trackGIOSW(){
        GIOManager.track("client_physicaltest_more_sw");
    }

    @Override
    public void trackGIOExit(){
        GIOManager.track("client_physicaltest_closebtn_ck");
    }
    @Override
    public void trackGIOContinue(){
        GIOManager.track("client_physicaltest_continuebtn_ck");
    }
}
