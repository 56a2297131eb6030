/*
 * Course screen for multiplayer PK dancing. It reuses the portrait solo course activity but
 * installs its own main fragment and camera fragment in the two accompany containers.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.view.KeyEvent;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.page.portrait.YSJDPortraitCourseActivity;
import com.rennorel.android.core.PageManager;

/**
 * 多人PK模式的舞蹈课
 */
public class YSLNCourseActivity extends YSJDPortraitCourseActivity {

    @Override
    public void addFragments() {
        PageManager.addFragment(new YSLNPortraitMainFragment(), getSupportFragmentManager(), R.id.fl_accompany_container);
        PageManager.addFragment(new YSLNPositionMotionFragment(2), getSupportFragmentManager(), R.id.fl_accompany_pm_container);
    }

    /**
     * 屏蔽手机后退按钮 因为授课中不能退出Activity
     * @param keyCode keyCode
     * @param event event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so this screen cannot be left with it. Any other key
        // falls through to the parent.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
