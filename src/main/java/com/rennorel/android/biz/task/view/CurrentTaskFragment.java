/*
 * Shows a two-page ViewPager under a TabLayout with custom tab views, a sliding indicator, and a
 * red badge on the second tab that follows a stored boolean preference. The fragment is registered
 * with EventBus from onCreate to onDestroy. A sticky UserInfoUpdateEvent adds a SlimPlanFragment
 * into fragment_container or removes it, depending on the questionnaire switch and whether the
 * logged-in user has a schedule. A PaySuccessEvent returns to the first page and removes that
 * overlay. Each onResume refreshes the badge and asks the host MainActivity to recolour the status
 * bar.
 */
package com.rennorel.android.biz.task.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.me.view.CommonUtil;
import com.rennorel.android.biz.me.view.IndicatorView;
import com.rennorel.android.biz.plan.QuestionnaireController;
import com.rennorel.android.biz.plan.SlimPlanFragment;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CurrentTaskFragment extends BaseFragment {

    private static final String TAG = CurrentTaskFragment.class.getSimpleName();

    /**
     * Page titles, indexed by tab position; their count must match the two tabs and the two
     * indicator segments set up in initView.
     */
    private static final String[] titles = new String[]{"私教计划", "训练档案"};

    /**
     * Set in initView by casting the host, so the fragment throws ClassCastException if hosted by
     * any other activity.
     */
    private MainActivity mainActivity;

    private ViewPager viewPager;
    private IndicatorView indicatorView;
    private ImageView ivRedDot;
    /**
     * Overlay plan page; null whenever no overlay has been added by this fragment.
     */
    private SlimPlanFragment slimPlanFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the UserInfoUpdateEvent subscriber is sticky, registering here immediately
        // delivers the most recent such event posted before registration.
        EventBusManager.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        viewPager = rootView.findViewById(R.id.vp_task);
        CurrentTaskAdapter taskFragmentAdapter = new CurrentTaskAdapter(getChildFragmentManager(), titles);

        viewPager.setAdapter(taskFragmentAdapter);
        // With only two pages, a limit of 2 keeps both pages alive while switching tabs.
        viewPager.setOffscreenPageLimit(2);

        indicatorView = rootView.findViewById(R.id.indicator);

        // Passes the segment count and a 166dp length converted to pixels by CommonUtil.dp2px.
        indicatorView.init(2, CommonUtil.dp2px(getContext(), 166));

        TabLayout tabLayout = rootView.findViewById(R.id.tl_task);

        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views below must be
        // set after this call to survive.
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns null for a missing position, so these lines rely on the adapter
        // providing at least two pages.
        tabLayout.getTabAt(0).setCustomView(getTabView(0));
        tabLayout.getTabAt(1).setCustomView(getTabView(1));
        // The badge lives inside the second tab's custom view, so it can only be looked up after
        // that view is attached.
        ivRedDot = viewHolder(tabLayout.getTabAt(1).getCustomView());


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only positions 0 and 1 move the indicator; any other position leaves it where it
                // is.
                if (tab.getPosition() == 0) {
                    indicatorView.smoothSlideTo(0);
                } else if (tab.getPosition() == 1) {
                    indicatorView.smoothSlideTo(1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showRedDot();
        alterTopAreaBackgroundColor();
    }

    /**
     * Null until initView has run, so the guard keeps an early onResume from failing.
     */
    private void showRedDot() {
        if (ivRedDot == null) {
            return;
        }
        // A missing preference reads as false, so the badge stays hidden until the key is written
        // as true.
        boolean isShow = SPManager.getInstance().getBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", false);
        if (isShow) {
            ivRedDot.setVisibility(View.VISIBLE);
        } else {
            ivRedDot.setVisibility(View.GONE);
        }
    }

    private ImageView viewHolder(View v){
        return  v.findViewById(R.id.iv_badge_red);
    }

    public View getTabView(int position) {
        // Inflating with a null parent ignores the layout params on the item's root element.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_current_task, null);
        TextView tv = view.findViewById(R.id.tv_tab);
        tv.setText(titles[position]);
        if (tv.getVisibility() == View.VISIBLE) {
            tv.setText(titles[position]);
        }
        return view;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_current_task;
    }

    private void alterTopAreaBackgroundColor() {
        // Uses mainActivity from initView, so it depends on initView having run before onResume.
        mainActivity.hideStatusBarMode(false, CommonFactory.getColor(R.color.white));
    }

    @Subscribe
    public void onEvent(EventBusEvents.PaySuccessEvent event) {
        // Not sticky, so only payments posted while this fragment is registered switch back to the
        // first page.
        viewPager.setCurrentItem(0);
        if (slimPlanFragment != null) {
            PageManager.removeFragment(slimPlanFragment, getChildFragmentManager());
        }
    }

    /**
     * Runs on the main thread because it adds and removes child fragments.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.UserInfoUpdateEvent event) {

        AliLogManager.loge(TAG, "UserInfoUpdateEvent");
        // When the questionnaire switch is off, the overlay is left exactly as it was.
        if (QuestionnaireController.getInstance().isOpen()) {
            LoginModel loginModel = BizCache.getInstance().getLoginModel();
            if (loginModel != null && !loginModel.hasSchedule) {
                AliLogManager.loge(TAG, "hasSchedule false");
                // The null check stops repeated events from stacking a second overlay.
                if (slimPlanFragment == null) {
                    slimPlanFragment = new SlimPlanFragment();
                    PageManager.addFragment(slimPlanFragment, getChildFragmentManager(),
                            R.id.fragment_container);
                }
            } else {
                AliLogManager.loge(TAG, "hasSchedule true");
                if (slimPlanFragment != null) {
                    PageManager.removeFragment(slimPlanFragment, getChildFragmentManager());
                    // Clearing the reference lets a later event add a fresh overlay.
                    slimPlanFragment = null;
                }
            }
        }
    }
}
