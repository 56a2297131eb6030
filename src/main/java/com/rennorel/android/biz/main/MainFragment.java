/*
 * Hosts the main tabbed screen: a ViewPager of three or four child pages bound to a TabLayout,
 * with badges, tips and a message red dot shown over it. Tabs are built only for a logged-in user.
 * That happens either in initView or, after remote config data is fetched, in the sticky
 * LoginSuccessEvent handler. QuestionnaireController.isOpen picks the three-page or four-page
 * layout here and in the adapter alike. Each resume requests the user info, stores it in
 * LoginController and BizCache and updates badges. EventBus events switch pages, and
 * SharedPreferences flags remember which badges and tips were already dismissed.
 */
package com.rennorel.android.biz.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.plan.QuestionnaireController;
import com.rennorel.android.biz.task.view.BanHorizontallyScrollViewPager;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.core.getui.GeTuiManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.robust.Robust;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.android.material.tabs.TabLayout;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainFragment extends BaseFragment {

    private static final String TAG = "MainFragment";

    /**
     * Default four-tab titles. handleSlimPlanStrategy sets the three-entry array or these four. The
     * length must match the adapter's fragment count, because getPageTitle indexes this array by
     * page position.
     */
    private String[] titles = new String[]{"舞力全开", "私教课", "计划", "我的"};
    /**
     * Tab icon resources, indexed by the same positions as titles; getTabView may replace the icon
     * at position 0 depending on showType.
     */
    private int[] icons = {R.drawable.selector_tab_dance, R.drawable.selector_tab_coach,
            R.drawable.selector_tab_plan, R.drawable.selector_tab_me};

    private MainActivity mainActivity;
    private View rootView;
    private BanHorizontallyScrollViewPager viewPager;
    private ImageView badgeWhite, badgeRed;
    private ImageView tvBadgeNew;
    private ImageView tvBadgeNewTab2;
    private TextView tvDanceMenuMoveTip;
    private boolean isShow;
    /**
     * Dance-tab icon variant from remote config, persisted under dance_icon_type and re-read from
     * there in getTabView; 1 selects icons[0], any other value the new dance icon, and 0 also
     * clears dance_icon_is_show when the dance tab opens.
     */
    private int showType;
    private View vSlimPlanTip;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
        mainActivity.hideStatusBarMode(false, getResources().getColor(R.color.white));
        // Paired with unregister in onDestroy, so events arrive for the whole fragment lifetime,
        // and sticky events posted earlier are delivered on registration.
        EventBusManager.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AliLogManager.loge(TAG, "onResume");
        // 绑定
        DeeplinkManager.getInstance().bindCoachPlus();
        // Runs on every resume, so profile, badges and red dot refresh each time the screen
        // returns; fetchData returns at once when not logged in.
        fetchData(false);
        bindPushClientId();
        // The analytics tagging is wrapped so a failure in the notification check, JSON or
        // GrowingIO call is only logged and never breaks the resume.
        try {
            String pushState ;
            if (GeTuiManager.isNotificationEnabled(BizApplication.getInstance())) {
                pushState = "开启";
            } else {
                pushState = "未开启";
            }
            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pushState", pushState);
            growingIO.setPeopleVariable(jsonObject);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "onResume GIO "+e.toString());
        }

        if (DebugToolsManager.isOpenDebug(getContext())) {
            DebugToolsManager.showFloatBallView(getContext());
        }
    }

    /**
     * Uploads the push client id with the common request fields; nothing is sent while the id is
     * empty, and the response or failure is only logged.
     */
    private void bindPushClientId() {
        String clientId = GeTuiManager.getClientId(BizApplication.getInstance());
        AliLogManager.loge(TAG, "bindPushClientId clientId " + clientId);
        if (TextUtils.isEmpty(clientId)) {
            AliLogManager.loge(TAG, "bindPushClientId clientId isEmpty");
            return;
        }

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("pushClientId", clientId);
        BizRequest.getInstance().uploadPushClientId(map, new RequestListener<BaseModel>() {
            @Override
            public void onResponse(BaseModel baseModel) {
                AliLogManager.loge(TAG, "bindPushClientId onResponse " + baseModel.toString());
            }

            @Override
            public void onFailure(Throwable error) {
                AliLogManager.loge(TAG, "bindPushClientId onFailure " + error.toString());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    @Override
    public void initData() {
        super.initData();
        // Persisted because getTabView reads the variant back from preferences rather than from
        // this field.
        showType = RobustParser.getInstance().getJustDanceTabIcon();
        LogHelper.i("showType", "showType" + showType);
        SPManager.getInstance().putInt(getContext(), "dance_icon_type", showType);
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        this.rootView = rootView;
        tvDanceMenuMoveTip = rootView.findViewById(R.id.tv_dance_menu_move_tip);
        vSlimPlanTip = rootView.findViewById(R.id.tv_slim_plan_tip);
        viewPager = this.rootView.findViewById(R.id.vp_main);
        badgeWhite = this.rootView.findViewById(R.id.badge_white);
        badgeRed = this.rootView.findViewById(R.id.badge_red);
        tvBadgeNew = rootView.findViewById(R.id.tv_badge_new);
        tvBadgeNewTab2 = rootView.findViewById(R.id.tv_badge_new_tab_2);

        // Without a login no tabs are built here; the sticky LoginSuccessEvent handler builds them
        // later.
        if (LoginController.isLogin()) {
            handleSlimPlanStrategy();
        }
    }

    /**
     * Builds a new adapter from the current titles, so it must run after handleSlimPlanStrategy
     * chose titles and icons. Tab positions differ by mode: four-tab mode is dance, coach, plan,
     * me at 0 to 3; three-tab mode is dance, slim plan, me at 0 to 2.
     */
    private void showTabLayout() {
        TabLayout tabLayout = rootView.findViewById(R.id.tl_main);
        MainFragmentAdapter mainFragmentAdapter = new MainFragmentAdapter(getChildFragmentManager(), titles);
        viewPager.setAdapter(mainFragmentAdapter);
        // A limit of 4 keeps every page alive while switching tabs, since there are at most four.
        viewPager.setOffscreenPageLimit(4);

        //ViewPager与TabLayout绑定
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // setupWithViewPager repopulates the tabs from the adapter's pages and titles, so the
        // custom views below must be set after this call.
        tabLayout.setupWithViewPager(viewPager);
        //自定义每个Tab的样式
        tabLayout.getTabAt(0).setCustomView(getTabView(0));
        tabLayout.getTabAt(1).setCustomView(getTabView(1));
        tabLayout.getTabAt(2).setCustomView(getTabView(2));

        // 未开启，展示
        if (!QuestionnaireController.getInstance().isOpen()) {
            tabLayout.getTabAt(3).setCustomView(getTabView(3));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the coach or slim-plan tab depending on mode; opening it dismisses
                // its new badge and the slim-plan tip for good by setting both preference flags.
                if (tab.getPosition() == 1) {
                    mainActivity.hideStatusBarMode(false, getResources().getColor(R.color.gray_f7f7f7));
                    if (tvBadgeNewTab2.getVisibility() == View.VISIBLE) {
                        tvBadgeNewTab2.setVisibility(View.GONE);
                    }
                    if (vSlimPlanTip.getVisibility() == View.VISIBLE) {
                        vSlimPlanTip.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(vSlimPlanTip, View.GONE);
                    }
                    SPManager.getInstance().putBoolean(BizApplication.getInstance(), "slim_plan_tip_has_show", true);
                    SPManager.getInstance().putBoolean(getContext(), "slim_plan_new_icon_has_show", true);
                }
                if (tab.getPosition() == 0) {
                    // Only variant 0 clears dance_icon_is_show when the dance tab opens.
                    if (showType == 0) {
                        SPManager.getInstance().putBoolean(getContext(), "dance_icon_is_show", false);
                    }
                    mainActivity.hideStatusBarMode(false, getResources().getColor(R.color.white));
                    GIOManager.track("client_justdance_tab_ck");
                } else if (tab.getPosition() == 3) {
                    mainActivity.hideStatusBarMode(false, getResources().getColor(R.color.white));
                    if (tvDanceMenuMoveTip.getVisibility() != View.GONE) {
                        tvDanceMenuMoveTip.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(tvDanceMenuMoveTip, View.GONE);
                        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "showed_dance_menu_move_tip", true);
                    }
                } else if (tab.getPosition() == 2) {

                    // In three-tab mode position 2 is the me tab, so the tip is dismissed here
                    // only in questionnaire mode, matching the position-3 branch of four-tab mode.
                    if (QuestionnaireController.getInstance().isOpen() && tvDanceMenuMoveTip.getVisibility() != View.GONE) {
                        tvDanceMenuMoveTip.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(tvDanceMenuMoveTip, View.GONE);
                        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "showed_dance_menu_move_tip", true);
                    }

                    // Opening position 2 dismisses the novice new badge and sets its flag, so the
                    // first badge check in fetchData no longer shows it.
                    if (tvBadgeNew.getVisibility() == View.VISIBLE) {
                        tvBadgeNew.setVisibility(View.GONE);
                    }
                    SPManager.getInstance().putBoolean(getContext(), "novice_new_icon_has_show", true);
                }
                // Runs on every tab selection, after whichever position branch matched.
                LeboManager.getInstance().setLastDeviceName("");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Badge and tip stay visible until opening tab 1 sets their flags; the tip also requires
        // questionnaire mode.
        if (!SPManager.getInstance().getBoolean(getContext(), "slim_plan_new_icon_has_show", false)) {
            tvBadgeNewTab2.setVisibility(View.VISIBLE);
        }
        if (!SPManager.getInstance().getBoolean(getContext(), "slim_plan_tip_has_show", false)
            && QuestionnaireController.getInstance().isOpen()) {
            vSlimPlanTip.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(vSlimPlanTip, View.VISIBLE);
        }
    }

    /**
     * With isScheduling false, the resume path, the order badge and message red dot are updated;
     * the PaySuccessEvent path passes true and skips them.
     */
    private void fetchData(boolean isScheduling) {
        if (!LoginController.isLogin()) {
            return;
        }

        final float defaultHeight = LoginController.getHeight();
        // A zero height or weight counts as unset and gets a gender-based default: gender 1 gets
        // 175 and 70, any other value 160 and 45.
        if (defaultHeight == 0) {
            LoginController.setHeight(LoginController.getGender() == 1 ? 175 : 160);
        }

        final float defaultWeight = LoginController.getWeight();
        if (defaultWeight == 0) {
            LoginController.setWeight(LoginController.getGender() == 1 ? 70 : 45);
        }

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getInfo(map, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> baseModel) {

                // A missing response or payload ends the callback without touching any state;
                // request failures are ignored as well.
                if (ObjectHelper.isIllegal(baseModel) || ObjectHelper.isIllegal(baseModel.data)) {
                    return;
                }
                // 设置UUID
                GrowingIO.getInstance().setUserId(baseModel.data.uuid);
                AliLogManager.updateUserNick(baseModel.data.uuid);
                LogHelper.i("GrowingIOgetUserId", "baseModel.data.uuid:" + baseModel.data.uuid + "_____GrowingIO.getInstance().getUserId():" + GrowingIO.getInstance().getUserId());
                // 绑定个推
                GeTuiManager.bindUUID(BizApplication.getInstance(), baseModel.data.uuid);

                LoginController.setNovice(baseModel.data.novice);
                LoginController.setNoviceCourseComplete(baseModel.data.noviceCourseComplete);
                LoginController.setRennoRelId(baseModel.data.rennorelId);

                // The novice badge needs an undismissed flag, a novice user and an incomplete
                // novice course.
                if (!SPManager.getInstance().getBoolean(getContext(), "novice_new_icon_has_show", false) && baseModel.data.novice && !baseModel.data.noviceCourseComplete) {
                    tvBadgeNew.setVisibility(View.VISIBLE);
                }

                if (baseModel.data.vipCoach != null && baseModel.data.vipCoach.portraitImage != null) {
                    LoginController.setVipCoachName(baseModel.data.vipCoach.coachName);
                    LoginController.setCoachImageUrl(baseModel.data.vipCoach.portraitImage.url);
                }

                if (TextUtils.isEmpty(baseModel.data.avatarUrl)) {
                    LoginController.reUploadAvatar();
                } else {
                    LoginController.setAvatar(baseModel.data.avatarUrl);
                }
                LoginController.setUserName(baseModel.data.getUserName());

                if (!isScheduling) {
                    //有更新的订单，且未查看,显示tvBadge
                    long lastestOrderId = baseModel.data.latestOrderId;
                    // Example: stored id 0 and latestOrderId 42 for a novice with an unfinished
                    // course shows the badge and stores 42, so the next fetch returning 42 skips
                    // it. An id of 0 never counts, and for other users the id is not stored, so
                    // the check repeats each fetch.
                    if (lastestOrderId != 0 && (lastestOrderId !=
                            SPManager.getInstance().getLong(getActivity(), "lastestOrderId", 0))) {
                        if (baseModel.data.novice && !baseModel.data.noviceCourseComplete) {
                            tvBadgeNew.setVisibility(View.VISIBLE);
                            SPManager.getInstance().putLong(getActivity(), "lastestOrderId", lastestOrderId);
                        }
                    }
                    showRedDot(baseModel.data);
                }

                showDanceMenuMoveTip(baseModel.data.firstTimeLogin);

                // In questionnaire mode the new badge ends hidden, overriding both branches above
                // that may have shown it.
                if (QuestionnaireController.getInstance().isOpen()) {
                    tvBadgeNew.setVisibility(View.GONE);
                }

                // Cached after all LoginController updates so subscribers to the sticky
                // UserInfoUpdateEvent read the fresh model; being sticky, the event also reaches
                // subscribers that register later.
                BizCache.getInstance().setLoginModel(baseModel.data);
                EventBusManager.postSticky(new EventBusEvents.UserInfoUpdateEvent());
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * Shows the message red dot when messageCount is above zero and stores the coach-bind red dot
     * flag as scheduling true with userState other than 1.
     */
    public void showRedDot(LoginModel loginModel) {
        showRedDot(loginModel.messageCount > 0);
        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", loginModel.scheduling && loginModel.userState != 1);
    }

    /**
     * 舞蹈菜单移动提示
     */
    private void showDanceMenuMoveTip(boolean firstTimeLogin) {
        // Skipped on a first-time login, and never shown again once a tab selection sets
        // showed_dance_menu_move_tip.
        if (firstTimeLogin || SPManager.getInstance().getBoolean(BizApplication.getInstance(), "showed_dance_menu_move_tip", false)) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvDanceMenuMoveTip.getLayoutParams();
        int marginEnd;

        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());

        // When four tabs share the width equally, screenWidth / 8 is the last tab's centre
        // measured from the end edge, pulled back by 19dp; example: 1080 px at density 3 gives 135
        // - 57 = 78 px.
        marginEnd = screenWidth / 8 - DisplayUtils.dp2px(BizApplication.getInstance(),19);
        AliLogManager.loge(TAG,"marginEnd == " + marginEnd);
        layoutParams.setMarginEnd(marginEnd);

        tvDanceMenuMoveTip.setLayoutParams(layoutParams);

        tvDanceMenuMoveTip.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(tvDanceMenuMoveTip, View.VISIBLE);
    }

    public View getTabView(int position) {
        // Inflated without a parent, so layout params declared on item_tab's root are not applied.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, null);
        TextView tvTab = v.findViewById(R.id.tv_tab);
        if (tvTab.getVisibility() == View.VISIBLE) {
            tvTab.setText(titles[position]);
        }

        // Overwrites the field from preferences; with nothing stored the default 0 picks the new
        // dance icon.
        showType = SPManager.getInstance().getInt(BizApplication.getInstance(), "dance_icon_type", 0);

        if (position == 0) {
            // Variant 1 uses the regular dance icon; 0 and every other value use
            // selector_tab_dance_new.
            if (showType == 1) {
                ImageView tabIcon = v.findViewById(R.id.iv_tab);
                tabIcon.setImageResource(icons[position]);
            } else if (showType == 0) {
                ImageView tabIcon = v.findViewById(R.id.iv_tab);
                tabIcon.setImageResource(R.drawable.selector_tab_dance_new);
            } else {
                ImageView tabIcon = v.findViewById(R.id.iv_tab);
                tabIcon.setImageResource(R.drawable.selector_tab_dance_new);
            }
        } else {
            ImageView tabIcon = v.findViewById(R.id.iv_tab);
            // icons has the same length as titles in both modes, so every tab position has an
            // entry.
            tabIcon.setImageResource(icons[position]);
        }


        return v;
    }

    /**
     * After a payment the profile refreshes without touching the order badge or red dot, then page
     * 1 opens, coach or slim plan depending on mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.PaySuccessEvent event) {
        fetchData(true);
        viewPager.setCurrentItem(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.Jump2SlimPlanTabEvent event) {
        viewPager.setCurrentItem(1);
    }

    /**
     * Without a threadMode EventBus runs this on the thread that posts the event.
     */
    @Subscribe
    public void onEvent(EventBusEvents.GoChooseCourse event) {
        viewPager.setCurrentItem(1);
    }

    @Subscribe
    public void onEvent(EventBusEvents.ToDanceHomePage event) {
        // Repeats the dance-tab branch of the tab listener for variant 0.
        if (showType == 0) {
            SPManager.getInstance().putBoolean(getContext(), "dance_icon_is_show", false);
        }
        viewPager.setCurrentItem(0);
    }

    /**
     * Chooses titles and icons for the current mode and rebuilds the tabs; each call creates a
     * fresh adapter.
     */
    private void handleSlimPlanStrategy() {
        // 命中减脂计划策略
        if (QuestionnaireController.getInstance().isOpen()) {
            titles = new String[]{"舞力全开", "减肥计划", "我的"};
            icons = new int[]{R.drawable.selector_tab_dance, R.drawable.selector_tab_slim_plan,
                    R.drawable.selector_tab_me};
        } else {
            titles = new String[]{"舞力全开", "私教课", "计划", "我的"};
            icons = new int[]{R.drawable.selector_tab_dance, R.drawable.selector_tab_coach,
                    R.drawable.selector_tab_plan, R.drawable.selector_tab_me};
        }
        showTabLayout();
    }

    /**
     * Sticky, so a login posted before this fragment registered is still delivered when it
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.LoginSuccessEvent event) {

        showType = RobustParser.getInstance().getJustDanceTabIcon();
        AliLogManager.loge("showType", "showType" + showType);
        SPManager.getInstance().putInt(getContext(), "dance_icon_type", showType);

        // Tabs are built only after remote config data returns, on success and on failure alike,
        // so the mode check sees the newest data available.
        Robust.getInstance().getRobustDataImmediate(new Robust.GetRobustDataImmediateCallback() {
            @Override
            public void onSuccess() {
                AliLogManager.loge(TAG, "getRobustDataImmediate onSuccess");
                handleSlimPlanStrategy();
            }

            @Override
            public void onFailure() {
                AliLogManager.loge(TAG, "getRobustDataImmediate onFailure");
                handleSlimPlanStrategy();
            }
        });

        // Prompts only when notifications are disabled; the positive button opens push settings,
        // the negative one does nothing.
        if (!GeTuiManager.isNotificationEnabled(BizApplication.getInstance())) {
            AlertManager.show(getChildFragmentManager(),
                    "好跳App想给你发送通知",
                    "通知可能包括提醒、声音、图标标记，这些可在设置中配置",
                    "不允许",
                    "允许",
                    true, new AlertManager.AlertListener() {
                        @Override
                        public void onPositive() {
                            GeTuiManager.openPush(getActivity());
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.ShowMessageRedDotEvent event) {
        showRedDot(event.showDotAboutMessage);
    }

    /**
     * Both badge views always share one visibility.
     */
    private void showRedDot(boolean show) {
        if (show) {
            badgeWhite.setVisibility(View.VISIBLE);
            badgeRed.setVisibility(View.VISIBLE);
        } else {
            badgeWhite.setVisibility(View.GONE);
            badgeRed.setVisibility(View.GONE);
        }
    }

    /**
     * Sticky, so an event posted before registration still switches to page 0 once the fragment
     * registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.ShowYSXJDialogEvent event) {
        viewPager.setCurrentItem(0);
    }

    @Subscribe
    public void onEvent(EventBusEvents.JumpToUserCenterEvent event) {
        // Index 3 is the me tab in four-tab mode; in three-tab mode ViewPager clamps it to the
        // last page, which is also the me tab.
        viewPager.setCurrentItem(3);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDMenuAddDance event) {
        viewPager.setCurrentItem(0);
    }
}
