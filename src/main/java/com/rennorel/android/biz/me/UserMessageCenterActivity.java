/*
 * Hosts four message tabs in a ViewPager, each a UserMessageCenterFragment for message type
 * position + 1, and shows unread counts in the tab titles. Every fragment reports counts and
 * response timestamps through one shared listener. The activity keeps the largest timestamp and
 * sends it when the user marks everything read. A successful clear zeroes all counts, refreshes
 * the titles and posts a red-dot event. mIsClearing allows only one clear request at a time.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.UserCenterMessageModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;
import java.util.Map;

/**
 * 消息中心：点赞 / 评论 / 收藏 / 通知 四个 tab，每个 tab 是一个 UserMessageCenterFragment。
 * start 的 tab 即消息类型 1..4（1 点赞，2 评论，3 收藏，4 通知），其它值按点赞处理。
 * 标题栏右侧“全部已读”调用 clearUserMessage，把 responseTs 之前的消息标为已读。
 */
public class UserMessageCenterActivity extends BaseActivity {

    private static final String TAG = UserMessageCenterActivity.class.getSimpleName();
    private static final String EXTRA_TAB = "tab";

    /**
     * The order of TITLES fixes the tab order, and its length sets both getCount and the valid tab
     * range in initView.
     */
    private static final String[] TITLES = new String[]{"点赞", "评论", "收藏", "通知"};
    // 各 tab 的未读数，-1 表示还不知道
    private final int[] mUnReadCounts = new int[]{-1, -1, -1, -1};

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private long mResponseTs;
    private boolean mIsClearing = false;

    /**
     * Starting an activity from a non-Activity context requires NEW_TASK; without it,
     * startActivity throws.
     */
    public static void start(Context context, int tab) {
        Intent intent = new Intent(context, UserMessageCenterActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_message_center;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("消息");
        titleBarView.setRightText("全部已读");
        titleBarView.setOnRightClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(v.getId())) {
                return;
            }
            clearUserMessage();
        });
        mTabLayout = findViewById(R.id.tl_message_center);
        mViewPager = findViewById(R.id.vp_message_center);
        mViewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
        // Keeps all four pages created while swiping, so none is destroyed and rebuilt.
        mViewPager.setOffscreenPageLimit(TITLES.length);
        mTabLayout.setupWithViewPager(mViewPager);

        // tab is the 1-based message type: tab 3 selects page index 2, while 0 or 5 fall back to
        // page 0. Passing false skips the scroll animation.
        int tab = getIntent() != null ? getIntent().getIntExtra(EXTRA_TAB, 1) : 1;
        if (tab < 1 || tab > TITLES.length) {
            tab = 1;
        }
        mViewPager.setCurrentItem(tab - 1, false);
    }

    private class MessagePagerAdapter extends FragmentStatePagerAdapter {

        MessagePagerAdapter(@NonNull FragmentManager fm) {
            // With this behavior only the shown page reaches RESUMED; the others stay STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Position 0..3 maps to message type 1..4, and each fragment made here gets the shared
            // listener.
            UserMessageCenterFragment fragment = UserMessageCenterFragment.newInstance(position + 1);
            fragment.setMessageUpdateListener(mMessageUpdateListener);
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are read when the tabs are built, so later count changes are applied through
            // updateTabTitles.
            return buildTitle(position);
        }
    }

    private final UserMessageCenterFragment.MessageUpdateListener mMessageUpdateListener =
            new UserMessageCenterFragment.MessageUpdateListener() {
                @Override
                public void onUpdateUnReadMessageCount(int messageType, UserCenterMessageModel data) {
                    // 点赞、收藏共用点赞未读数，通知用系统消息未读数
                    mUnReadCounts[0] = data.unReadLikeCount;
                    mUnReadCounts[1] = data.unReadCommentCount;
                    mUnReadCounts[2] = data.unReadLikeCount;
                    mUnReadCounts[3] = data.unReadSystemMessageCount;
                    // A report from any fragment overwrites all four counts and redraws every
                    // title.
                    updateTabTitles();
                }

                @Override
                public void onUpdateResponseTs(long responseTs) {
                    // The timestamp only moves forward, so an older response arriving late cannot
                    // shrink the boundary that clearUserMessage sends.
                    if (responseTs > mResponseTs) {
                        mResponseTs = responseTs;
                    }
                }
            };

    private String buildTitle(int position) {
        // A count of -1 (unknown) or 0 shows the bare title; 5 unread comments gives "评论(5)".
        int count = mUnReadCounts[position];
        if (count > 0) {
            return String.format(Locale.getDefault(), "%s(%d)", TITLES[position], count);
        }
        return TITLES[position];
    }

    private void updateTabTitles() {
        // Does nothing until initView has assigned the tab layout.
        if (mTabLayout == null) {
            return;
        }
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(buildTitle(i));
            }
        }
    }

    private void clearUserMessage() {
        // A second tap while a request is running is dropped. The flag is cleared on both response
        // and failure.
        if (mIsClearing) {
            return;
        }
        mIsClearing = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // 还没有收到任何回应时，以当前时间为界
        params.put("responseTs", String.valueOf(mResponseTs > 0 ? mResponseTs : System.currentTimeMillis()));
        BizRequest.getInstance().clearUserMessage(params, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> response) {
                mIsClearing = false;
                if (ObjectHelper.isIllegal(response) || response.isIllegal()) {
                    if (response != null) {
                        ToastManager.show(UserMessageCenterActivity.this, response.getHint());
                    }
                    return;
                }
                // Counts become 0 rather than -1, so the titles drop their numbers and the state
                // reads as nothing unread.
                for (int i = 0; i < mUnReadCounts.length; i++) {
                    mUnReadCounts[i] = 0;
                }
                updateTabTitles();
                EventBusEvents.ShowMessageRedDotEvent event = new EventBusEvents.ShowMessageRedDotEvent();
                event.showDotAboutMessage = false;
                // Posts showDotAboutMessage false to any subscriber that shows the message red
                // dot.
                EventBusManager.post(event);
                ToastManager.show(UserMessageCenterActivity.this, "已全部标为已读");
            }

            @Override
            public void onFailure(Throwable t) {
                mIsClearing = false;
                // A failure is only logged; counts and titles stay as they were.
                AliLogManager.loge(TAG, "clearUserMessage failed " + t);
            }
        });
    }
}
