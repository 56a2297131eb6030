/*
 * Backs a two-page pager with a fixed pair of fragments created once in the constructor, and takes
 * the page titles by position from the supplied array.
 */
package com.rennorel.android.biz.task.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CurrentTaskAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragmentList = new ArrayList<>();
    private String[] mTitleArray;

    public CurrentTaskAdapter(@NonNull FragmentManager fm, String[] mTitleArray) {
        // With this behaviour only the visible page's fragment is resumed; the others are held no
        // further than started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mFragmentList.add(new CoachTaskFragment());
        mFragmentList.add(new TrainRecordFragment());
        this.mTitleArray = mTitleArray;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same fragment instance every time for a given position.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The title array needs an entry for each of the two positions; a shorter array throws
        // when a title is requested.
        return mTitleArray[position];
    }
}
