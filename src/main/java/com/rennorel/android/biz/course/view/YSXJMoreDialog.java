package com.rennorel.android.biz.course.view;

import android.content.pm.ActivityInfo;
import android.view.View;

/**
 * Portrait more menu with the next action hidden; everything else comes from MoreDialog.
 */
public class YSXJMoreDialog extends MoreDialog {

    @Override
    public void initView(View view) {
        super.initView(view);
        setHideNext(true);
    }

    @Override
    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

}
