/*
 * More menu that always hides the next button. Its orientation comes from the accompany course
 * service: portrait when the page mode is 2, landscape otherwise.
 */
package com.rennorel.android.biz.course.view;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;

/**
 * 伴练 / 跳舞课程的更多菜单：课程跟随视频进行，没有“下一个”，只有继续和退出。
 * 竖屏手机舞动时按钮纵向排列。
 */
public class AccompanyMoreDialog extends MoreDialog {

    @Override
    public void initView(View view) {
        super.initView(view);
        setHideNext(true);
    }

    @Override
    protected int getOrientation() {
        return YSBSCourseService.getInstance().getFragmentPageMode() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
