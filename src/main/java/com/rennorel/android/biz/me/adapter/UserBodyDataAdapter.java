/*
 * Pages through six body-data fragments: weight, chest, waistline, hipline, height and BMI, in
 * that order. All six are created once in the constructor and returned by position, and each
 * page's title comes from the caller's array at the same index.
 */
package com.rennorel.android.biz.me.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennorel.android.biz.me.UserDataBmiFragment;
import com.rennorel.android.biz.me.UserDataChestFragment;
import com.rennorel.android.biz.me.UserDataHeightFragment;
import com.rennorel.android.biz.me.UserDataHiplineFragment;
import com.rennorel.android.biz.me.UserDataWaistlineFragment;
import com.rennorel.android.biz.me.UserDataWeightFragment;

import java.util.ArrayList;
import java.util.List;

public class UserBodyDataAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragmentList = new ArrayList<>();
    private String[] mTitleArray;

    public UserBodyDataAdapter(@NonNull FragmentManager fm, String[] titleArray) {
        // Only the visible page is moved to RESUMED; the other pages stay at most STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        mFragmentList.add(new UserDataWeightFragment());
        mFragmentList.add(new UserDataChestFragment());
        mFragmentList.add(new UserDataWaistlineFragment());
        mFragmentList.add(new UserDataHiplineFragment());
        mFragmentList.add(new UserDataHeightFragment());
        mFragmentList.add(new UserDataBmiFragment());

        // The title array must hold at least six entries in the same order as the fragments, or
        // getPageTitle throws ArrayIndexOutOfBoundsException.
        mTitleArray =titleArray;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same stored instance on every call instead of creating a new fragment.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleArray[position];
    }

}
