/*
 * Supplies a replaceable list of fragments to a ViewPager. setFragmentList copies the given list
 * and notifies the pager. getItemPosition then returns POSITION_NONE for any fragment that is no
 * longer in the list, so the pager removes it.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情页（舞蹈、舞单）及搜索结果页的页签适配器：每页一个 Fragment，页签文字由调用方用自定义 view 设置。
 * 页面列表可整体替换（搜索重置后会建新的 Fragment），所以页面以 Fragment 本身区分，旧页面会被移除。
 */
public class YSJDCourseDetailTabLayoutAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();

    public YSJDCourseDetailTabLayoutAdapter(@NonNull FragmentManager fm) {
        // Only the current page's fragment is moved to RESUMED; the other pages stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setFragmentList(List<Fragment> fragmentList) {
        mFragmentList.clear();
        if (fragmentList != null) {
            mFragmentList.addAll(fragmentList);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter looks up existing fragments by item id, so keying the id on
        // fragment identity gives a newly supplied fragment at the same position a fresh id
        // instead of reusing the old one.
        return System.identityHashCode(mFragmentList.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = mFragmentList.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }
}
