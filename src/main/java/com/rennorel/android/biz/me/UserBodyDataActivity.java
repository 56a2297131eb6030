/*
 * Shows six body-measurement pages (weight, chest, waist, hip, height and BMI) in a ViewPager with
 * a TabLayout above it. Each tab gets a custom text view built from the same titles array the
 * pager adapter uses. Selecting a tab sets its text to 16 and slides the IndicatorView to the
 * tab's index, while the tab being left goes back to 14.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.rennorel.android.R;
import com.rennorel.android.biz.me.adapter.UserBodyDataAdapter;
import com.rennorel.android.biz.me.view.IndicatorView;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.view.TitleBarView;
import com.google.android.material.tabs.TabLayout;

public class UserBodyDataActivity extends BaseActivity {
    private ViewPager viewPager;
    private TitleBarView titleBar;
    /**
     * The order of this array sets the order of pages and tabs; its six entries match the
     * offscreen limit, the indicator count and the tab indices used below.
     */
    private static final String[] titles = new String[]{"体重", "胸围", "腰围", "臀围", "身高", "BMI"};
    private IndicatorView indicatorView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBarMode(false, getResources().getColor(R.color.white));
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_body_data;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        titleBar.showTitleBarShadow(false);
        titleBar.setCenterText("身体数据");
        viewPager = findViewById(R.id.vp_body_data);
        UserBodyDataAdapter adapter = new UserBodyDataAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(adapter);
        // A limit of 6 keeps every page in memory while the user switches tabs.
        viewPager.setOffscreenPageLimit(6);
        indicatorView = findViewById(R.id.indicator);
        indicatorView.init(6);
        TabLayout tabLayout = findViewById(R.id.tl_body_data);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // setupWithViewPager builds the tabs from the adapter's pages, so getTabAt(0) through
        // getTabAt(5) rely on the adapter having six pages.
        tabLayout.setupWithViewPager(viewPager);
        // The first tab is selected at start, so getTabView gives only position 0 the larger text
        // size.
        tabLayout.getTabAt(0).setCustomView(getTabView(0));
        tabLayout.getTabAt(1).setCustomView(getTabView(1));
        tabLayout.getTabAt(2).setCustomView(getTabView(2));
        tabLayout.getTabAt(3).setCustomView(getTabView(3));
        tabLayout.getTabAt(4).setCustomView(getTabView(4));
        tabLayout.getTabAt(5).setCustomView(getTabView(5));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The indicator index equals the tab position for 0 to 5; any other position
                // leaves the indicator where it is.
                viewHolder(tab.getCustomView()).setTextSize(16f);
                if (tab.getPosition() == 0) {
                    indicatorView.smoothSlideTo(0);
                } else if (tab.getPosition() == 1) {
                    indicatorView.smoothSlideTo(1);
                }else if (tab.getPosition() == 2) {
                    indicatorView.smoothSlideTo(2);
                }else if (tab.getPosition() == 3) {
                    indicatorView.smoothSlideTo(3);
                }else if (tab.getPosition() == 4) {
                    indicatorView.smoothSlideTo(4);
                }else if (tab.getPosition() == 5) {
                    indicatorView.smoothSlideTo(5);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                viewHolder(tab.getCustomView()).setTextSize(14f);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    public View getTabView(int position) {

        // The view is inflated with no parent, because TabLayout attaches it when it is set as the
        // tab's custom view.
        View view = LayoutInflater.from(this).inflate(R.layout.item_user_body_data, null);
        TextView tab = view.findViewById(R.id.tv_tab);
        tab.setText(titles[position]);
        if (position == 0) {
            tab.setTextSize(16f);
        }
        if (tab.getVisibility() == View.VISIBLE) {
            tab.setText(titles[position]);
        }
        return view;
    }

    public static void start(Context context){
        context.startActivity(new Intent(context, UserBodyDataActivity.class));
    }

    /**
     * Finds the title text inside a tab's custom view; it needs a tab whose custom view was set by
     * getTabView.
     */
    private TextView viewHolder(View view) {
        TextView tab = view.findViewById(R.id.tv_tab);
        return tab;
    }
}
