/*
 * Supplies the main pager's child fragments in tab order: dance home, coach only when
 * questionnaire mode is off, current task and user center, giving three or four pages.
 */
package com.rennorel.android.biz.main;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennorel.android.biz.coach.CoachFragment;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDHomePageFragment;
import com.rennorel.android.biz.me.UserCenterFragment;
import com.rennorel.android.biz.plan.QuestionnaireController;
import com.rennorel.android.biz.task.view.CurrentTaskFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragmentList = new ArrayList<>();
    private String[] mTitleArray;

    public MainFragmentAdapter(FragmentManager fm, String[] mTitleArray) {
        // With this behavior only the visible page reaches RESUMED; the others stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentList.add(new YSJDHomePageFragment());

        // This mode check must agree with the caller's, which chose the titles array by the same
        // condition.
        if (!QuestionnaireController.getInstance().isOpen()) {
            mFragmentList.add(new CoachFragment());
        }
        mFragmentList.add(new CurrentTaskFragment());
        mFragmentList.add(new UserCenterFragment());
        this.mTitleArray = mTitleArray;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        //重写这个方法，将设置每个Tab的标题
        return mTitleArray[position];
    }
}
