/*
 * Physical test version of the demo page. It overrides the tracking event, the title and the
 * countdown, and keeps everything else from DisplayActivity.
 */
package com.rennorel.android.biz.course.page.display;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.thirdparty.growingio.GIOManager;

/**
 * 体测的动作演示：标题为第几项测试，固定 5 秒后进入站位
 */
public class YSTCDisplayActivity extends DisplayActivity {

    @Override
    protected void trackGIO() {
        GIOManager.track("client_physicaltest_display_sw");
    }

    @Override
    protected void showTitle() {
        int index = CourseService.getInstance().getTCCurrentRealMotionIndex(motionModel);
        // A negative index is clamped, so the title shows at least 1.
        tvTitle.setText(getString(R.string.display_tc_index, Math.max(index, 0) + 1));
    }

    @Override
    protected int getCountdown() {
        return 5;
    }
}
