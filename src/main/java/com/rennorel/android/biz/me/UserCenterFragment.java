/*
 * Shows the signed-in user's personal page: profile details from LoginController, a training
 * summary with a week or month calorie chart, the membership card and privilege status, and two
 * horizontal lists of self-built and collected dance menus. initView binds the views and listeners
 * and restores the saved week/month mode. Each onResume then refreshes the profile, the training
 * data and whichever menu tab curTabPosition points at, through BizRequest callbacks that write
 * back into the views. The training section shares mExerciseInfoType, mDateRangeInfo and the
 * isRequsetingExerciseInfo flag, so mode switches and date paging are ignored while a request is
 * in flight. EventBus subscribers, registered in onCreate and dropped in onDestroy, react to
 * login, payment and jump events.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.YSJDCommonDialogFragment;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDPayActivity;
import com.rennorel.android.biz.course.justdance.solo.view.TabIndicatorView;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDUserCreateMenuDialog;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.course.physical.page.YSTCHomePageActivity;
import com.rennorel.android.biz.course.view.HistogramView;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.adapter.UserCenterBuiltMenuListAdapter;
import com.rennorel.android.biz.me.adapter.UserPersonalMenuListAdapter;
import com.rennorel.android.biz.me.model.ExerciseInfo;
import com.rennorel.android.biz.me.model.UserPersonalModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.biz.me.utils.ExerciseInfoDataHelper;
import com.rennorel.android.biz.me.view.MessageHintView;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人中心
 *
 */
public class UserCenterFragment extends BaseFragment {
    private static final String TAG = UserCenterFragment.class.getSimpleName();
    /**
     * Sent as sourcePage with every training data request and passed to
     * UserMessageCenterActivity.start.
     */
    private static final int SOURCE_PAGE = 1;//1是“我的”
    /**
     * Set when the message icon is tapped. The next getInfo response clears it and skips the badge
     * update once, so the badge hidden on tap stays hidden.
     */
    private boolean isOpenUserMessageCenter;
    private NestedScrollView nestedScrollView;
    private TextView tvDancePrivilegeDueTime;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvAge;
    private TextView tvHeight;
    private TextView tvWeight;
    private TextView tvToData;
    private ImageView ivFrontCover;
    private RelativeLayout rlTrainInfo;
    private LinearLayout llChangeWeekMonth;
    private TextView tvChooseWeek;
    private TextView tvChooseMonth;
    private ImageView ivChooseDateLeft;
    private ImageView ivChooseDateRight;
    private TextView tvCurDate;
    private HistogramView hvBar;
    private TextView tvKcal;
    private TextView tvDataWeight;
    private TextView tvDataBmi;
    private TextView tvDataChangeWeight;
    private RelativeLayout rvUserData;
    private ImageView ivVipCard;
    private RelativeLayout rvCollectDancePlaylist;
    private RelativeLayout rlDanceRecent;
    private TabIndicatorView danceMenuIndicatorView;
    private TextView tvBuiltDanceMenu;
    private RecyclerView rvBuiltDanceMenu;
    private TextView tvCollectDanceMenu;
    private RecyclerView rvCollectDanceMenu;
    private TextView tvCollectDanceMenuEmpty;
    private TextView tvCreateMenu;
    private TextView tvExerciseTime;
    /**
     * Both adapters are created with null data in initView and are filled only by the menu fetch
     * callbacks.
     */
    private UserCenterBuiltMenuListAdapter createdMenuAdapter;
    private UserPersonalMenuListAdapter collectedMenuAdapter;
    // 跳动舞特权
    private ImageView ivPrivilege;
    // 训练数据显示模式，1为周，2为月
    private int mExerciseInfoType = 1;
    // 训练数据日期范围
    private ChooseDateUtil.DateRangeInfo mDateRangeInfo;
    /**
     * Loaded from assets in initView only when the fragment has an activity; while null, the
     * numeric TextViews keep their default font.
     */
    private Typeface typeface;
    // 记录是否在请求数据
    private boolean isRequsetingExerciseInfo = false;
    /**
     * Taken from the getInfo response. It stays 0 until the first response arrives, and 0 is what
     * the collect playlist click passes before then.
     */
    private int mUserId;
    /**
     * Read lazily from RobustParser on the first onResume and then kept; while null, the VIP card
     * is not configured.
     */
    private RobustParser.VipCardPicture mVipCardPicture;
    // 当前舞蹈菜单tab位置
    private int curTabPosition = 0;
    // 消息提示
    private MessageHintView messageHintView;

    /**
     * Registering here can deliver a sticky LoginSuccessEvent at once, which is why showContent
     * returns while ivAvatar is still unbound.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    /**
     * Paired with the registration in onCreate, so the subscribers stop receiving events once this
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    /**
     * Binds every view, attaches click handlers and sets the training chart to the saved mode with
     * empty bars; it fetches nothing, leaving all network loading to onResume.
     */
    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        //nsv_user_center
        nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nsv_user_center);
        // 会员特权
        tvDancePrivilegeDueTime = rootView.findViewById(R.id.tv_dance_privilege_due_time);
        // 个人信息
        ivAvatar = rootView.findViewById(R.id.iv_user_center_avatar);
        tvName = rootView.findViewById(R.id.tv_user_center_name);
        tvAge = rootView.findViewById(R.id.tv_user_center_age);
        tvHeight = rootView.findViewById(R.id.tv_user_center_height);
        tvWeight = rootView.findViewById(R.id.tv_user_center_weight);

        // 训练数据
        ivFrontCover = rootView.findViewById(R.id.iv_user_center_front_cover);
        rlTrainInfo = rootView.findViewById(R.id.rl_user_center_train_info);
        llChangeWeekMonth = rootView.findViewById(R.id.ll_user_center_change_week_or_month);
        tvChooseWeek = rootView.findViewById(R.id.tv_user_center_switch_week);
        tvChooseMonth = rootView.findViewById(R.id.tv_user_center_switch_month);
        ivChooseDateLeft = rootView.findViewById(R.id.iv_user_center_change_date_left);
        ivChooseDateRight = rootView.findViewById(R.id.iv_user_center_change_date_right);
        tvCurDate = rootView.findViewById(R.id.tv_user_center_cur_date);
        hvBar = rootView.findViewById(R.id.hv_user_center_bar);
        tvKcal = rootView.findViewById(R.id.tv_user_center_kcal);
        tvDataWeight = rootView.findViewById(R.id.tv_user_center_data);
        tvDataBmi = rootView.findViewById(R.id.tv_user_center_data_bmi);
        tvDataChangeWeight = rootView.findViewById(R.id.tv_user_center_data_change_weight);
        rvUserData = rootView.findViewById(R.id.rv_user_center_data);
        // The body-data panel and tvToData both open UserBodyDataActivity, and each guards repeats
        // with its own view id.
        rvUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(rvUserData.getId())) {
                    return;
                }
                UserBodyDataActivity.start(getActivity(), UserBodyDataActivity.class);
            }
        });
        tvToData = rootView.findViewById(R.id.tv_to_data);
        tvToData.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(tvToData.getId())) {
                    return;
                }
                UserBodyDataActivity.start(getActivity(), UserBodyDataActivity.class);
            }
        });
        // 会员特权图标
        ivPrivilege = rootView.findViewById(R.id.iv_ysjd_privilege);
        // Without an activity, typeface stays null and the setTypeface block below is skipped.
        if (getActivity() != null) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        }
        if (typeface != null) {
            tvCurDate.setTypeface(typeface);
            tvAge.setTypeface(typeface);
            tvHeight.setTypeface(typeface);
            tvWeight.setTypeface(typeface);
            tvKcal.setTypeface(typeface);
            tvDataChangeWeight.setTypeface(typeface);
            tvDataBmi.setTypeface(typeface);
            tvDataWeight.setTypeface(typeface);
        }

        // Uniform auto-size lets a long user name shrink to fit the view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvName, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Shared by the avatar and the name. Unlike the other handlers, it uses the id-less
        // isFastDoubleClick check.
        View.OnClickListener userInfoClickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }

                UserInfoEditActivity.start(getActivity(), UserInfoEditActivity.class);
            }
        };
        ivAvatar.setOnClickListener(userInfoClickListener);
        tvName.setOnClickListener(userInfoClickListener);

        // 用户个人页-设置
        ImageView ivSetting = rootView.findViewById(R.id.iv_user_center_setting);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(ivSetting.getId())) {
                    return;
                }
                UserSettingActivity.start(getActivity());
            }
        });

        // 用户个人页-消息
        ImageView ivUserCenterMessage = rootView.findViewById(R.id.iv_user_center_message);
        ivUserCenterMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(ivUserCenterMessage.getId())) {
                    return;
                }
                // Hides the badge at once and sets isOpenUserMessageCenter, so the getInfo
                // response from the next onResume does not bring it back; later responses show the
                // count again.
                messageHintView.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(messageHintView, View.INVISIBLE);
                isOpenUserMessageCenter = true;
                //用户个人页-消息
                UserMessageCenterActivity.start(getActivity(), SOURCE_PAGE);
            }
        });

        // 用户个人页-体测
        View vYstcEntrance = rootView.findViewById(R.id.rv_ystc_entrance);
        vYstcEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (DisplayUtils.isFastDoubleClickNew(vYstcEntrance.getId())) {
                    return;
                }
                YSTCHomePageActivity.start(getContext(), YSTCHomePageActivity.class);
            }
        });

        // 用户个人页-训练数据
        rlTrainInfo.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(rlTrainInfo.getId())) {
                return;
            }
            ExerciseRecordActivity.start(getActivity(), ExerciseRecordActivity.class);
        });
        // 训练数据切换上一个日期
        ivChooseDateLeft.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            onLastNextDateClick(true);
        });
        // 训练数据切换下一个日期
        ivChooseDateRight.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            onLastNextDateClick(false);
        });
        // 训练数据切换周或月
        llChangeWeekMonth.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(llChangeWeekMonth.getId())) {
                return;
            }
            onChangeWeekOrMonthClick();
        });
        // 按保存的显示模式初始化训练数据视图
        mExerciseInfoType = ExerciseInfoDataHelper.getInstance().getExerciseInfoShowType();
        if (mExerciseInfoType == 1) {
            chooseWeekStatus();
        } else {
            chooseMonthStatus();
        }
        // Builds a range around the current time only to label the chart axis. Passing null data
        // draws an empty chart until a response replaces the range and the bars.
        mDateRangeInfo = ChooseDateUtil.getDateRange(System.currentTimeMillis(), mExerciseInfoType);
        List<String> bottomDateText = ChooseDateUtil.getBottomDateText(mDateRangeInfo);
        hvBar.showWeekOrMonth(null, mExerciseInfoType, bottomDateText);
        // The hint view starts hidden, and only the getInfo callback shows it.
        messageHintView = rootView.findViewById(R.id.tv_hint);
        messageHintView.setVisibility(View.INVISIBLE);
        VdsAgent.onSetViewVisibility(messageHintView, View.INVISIBLE);

        // 会员卡
        ivVipCard = rootView.findViewById(R.id.iv_vip_card_info);
        // 舞蹈歌单收藏
        rvCollectDancePlaylist = rootView.findViewById(R.id.rl_user_center_dance_collect);
        // Passes mUserId as it stands, which is 0 if tapped before the first getInfo response.
        rvCollectDancePlaylist.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            UserDanceCollectActivity.start(getContext(), mUserId);
        });
        rlDanceRecent = rootView.findViewById(R.id.rl_user_center_dance_recent);
        rlDanceRecent.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            UserDanceRecentActivity.start(getContext(), UserDanceRecentActivity.class);
        });
        // 舞蹈菜单
        danceMenuIndicatorView = rootView.findViewById(R.id.v_user_center_tab_indicator);
        // 172 dp converted to pixels is the width given to the two-tab indicator. requireNonNull
        // throws if the fragment has no context at this point.
        int menuIndicatorWidth = DisplayUtils.dp2px(Objects.requireNonNull(getContext()), 172);
        danceMenuIndicatorView.init(2, menuIndicatorWidth);
        tvBuiltDanceMenu = rootView.findViewById(R.id.tv_user_center_built_dance_menu);
        // The indicator slides and curTabPosition changes at once. The lists switch only when
        // fetchBuiltDanceMenuData's callback calls showBuiltDanceMenu.
        tvBuiltDanceMenu.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(tvBuiltDanceMenu.getId())) {
                return;
            }
            fetchBuiltDanceMenuData();
            curTabPosition = 0;
            danceMenuIndicatorView.smoothSlideTo(0);
        });
        rvBuiltDanceMenu = rootView.findViewById(R.id.rv_user_center_built_dance_menu);
        LinearLayoutManager layoutManagerBuilt = new LinearLayoutManager(getContext());
        layoutManagerBuilt.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBuiltDanceMenu.setLayoutManager(layoutManagerBuilt);
        createdMenuAdapter = new UserCenterBuiltMenuListAdapter(getContext(), null);
        // Item taps open the menu detail. onCreateMenu is the adapter's own create entry and opens
        // the same dialog as tvCreateMenu.
        createdMenuAdapter.setItemLister(new UserCenterBuiltMenuListAdapter.OnItemListener() {
            @Override
            public void onItemClick(DanceMenuModel danceMenuModel) {
                YSJDCourseMenuDetailActivity.start(getContext(), danceMenuModel.danceMenuId);
            }

            @Override
            public void onCreateMenu() {
                showBuiltDanceMenuDialog();
            }
        });
        rvBuiltDanceMenu.setAdapter(createdMenuAdapter);
        tvCollectDanceMenu = rootView.findViewById(R.id.tv_user_center_collect_dance_menu);
        // Mirrors the built tab: fetch first, then set curTabPosition to 1 so the next onResume
        // reloads the collected list.
        tvCollectDanceMenu.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(tvCollectDanceMenu.getId())) {
                return;
            }
            fetchCollectDanceMenuData();
            curTabPosition = 1;
            danceMenuIndicatorView.smoothSlideTo(1);
        });
        rvCollectDanceMenu = rootView.findViewById(R.id.rv_user_center_collect_dance_menu);
        LinearLayoutManager layoutManagerCollect = new LinearLayoutManager(getContext());
        layoutManagerCollect.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvCollectDanceMenu.setLayoutManager(layoutManagerCollect);
        collectedMenuAdapter = new UserPersonalMenuListAdapter(getContext(), null);
        collectedMenuAdapter.setItemLister(dataModel -> YSJDCourseMenuDetailActivity.start(getContext(), dataModel.danceMenuId));
        rvCollectDanceMenu.setAdapter(collectedMenuAdapter);
        tvCollectDanceMenuEmpty = rootView.findViewById(R.id.tv_user_center_collect_dance_menu_empty);
        tvCreateMenu = rootView.findViewById(R.id.tv_user_center_create_menu);
        tvCreateMenu.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(tvCreateMenu.getId())) {
                return;
            }
            showBuiltDanceMenuDialog();
        });
        tvExerciseTime = rootView.findViewById(R.id.tv_user_center_exercise_time);
    }

    /**
     * Runs each time the page becomes visible, so profile, training data and the current menu tab
     * reload on every return. fetchExerciseData(false, true) sends no dates and lets the response
     * reset mDateRangeInfo, so paging done before leaving is lost.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mVipCardPicture == null) {
            mVipCardPicture = RobustParser.getInstance().getVipCardPicture();
        }
        showContent();
        fetchExerciseData(false, true);
        if (curTabPosition == 1) {
            fetchCollectDanceMenuData();
        } else {
            fetchBuiltDanceMenuData();
        }
    }

    /**
     * Sticky, so a login posted before registration is still delivered. It refreshes only the
     * profile part, not the training or menu data.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LoginSuccessEvent event) {
        showContent();
    }

    /**
     * 填充内容
     */
    private void showContent() {
        // Returns while views are not bound, as when the sticky login event arrives before
        // initView.
        if (ivAvatar == null) {
            return;
        }

        // Fills the header from locally stored login data first, then asks the server for fresh
        // info. Gender 1 picks the male placeholder; any other value picks the female one.
        String avatar = LoginController.getAvatar();
        ImageManager.load(this, avatar, ivAvatar,
                LoginController.getGender() == 1 ? R.drawable.avatar_male : R.drawable.avatar_female);
        if (getActivity() != null) {
            ImageManager.loadBlur(getActivity(), avatar, ivFrontCover);
        }
        tvName.setText(LoginController.getUserName());
        tvAge.setText(String.valueOf(LoginController.getAge()));
        // NumberFormat follows the default locale, so 170.5 shows as 170.5 in an English locale
        // and as 170,5 in a German one.
        NumberFormat numberFormat = NumberFormat.getInstance();
        String formatHeight = numberFormat.format(LoginController.getHeight());
        tvHeight.setText(formatHeight);
        String formatWeight = numberFormat.format(LoginController.getWeight());
        tvWeight.setText(formatWeight);

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getInfo(map, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> response) {
                // An illegal response or body leaves the badge, mUserId and the privilege views as
                // they were.
                if (ObjectHelper.isIllegal(response)
                        || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                boolean showDotAboutMessage = false;
                // After a visit to the message center, one response is skipped for the badge and
                // showDotAboutMessage stays false. Otherwise a positive messageCount shows the
                // count and marks the dot.
                if (isOpenUserMessageCenter) {
                    isOpenUserMessageCenter = false;
                } else {
                    if (response.data.messageCount > 0) {
                        messageHintView.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(messageHintView, View.VISIBLE);
                        messageHintView.setHintValue(response.data.messageCount);
                        showDotAboutMessage = true;
                    } else {
                        messageHintView.setVisibility(View.INVISIBLE);
                        VdsAgent.onSetViewVisibility(messageHintView, View.INVISIBLE);
                    }
                }
                mUserId = response.data.userId;

                // The coach-binding dot flag is true only when scheduling is set and userState is
                // not 1. It is stored in SPManager under coach_bind_show_red_dot rather than shown
                // here.
                boolean isShowRed = false;
                if (response.data.scheduling && response.data.userState != 1) {
                    isShowRed = true;
                }
                SPManager.getInstance().putBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", isShowRed);

                // 显示通知页面红点
                showRedDot(showDotAboutMessage);
                showDancePrivilegeStatus(response.data);
            }

            // Failures are ignored, leaving the locally filled header and the previous
            // server-driven state on screen.
            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    /**
     * Posts the badge state on EventBus for other subscribers. False is posted when the count is
     * zero or the response followed a message center visit.
     */
    private void showRedDot(boolean showDotAboutMessage) {
        EventBusEvents.ShowMessageRedDotEvent event = new EventBusEvents.ShowMessageRedDotEvent();
        event.showDotAboutMessage = showDotAboutMessage;
        EventBusManager.post(event);
    }

    // 切换周或月数据
    private void onChangeWeekOrMonthClick() {
        // Ignored while a request is in flight, so the mode cannot change under data still loading
        // for the old one.
        if (isRequsetingExerciseInfo) {// 已经在请求数据
            return;
        }
        changeWeekOrMonthStatus();
        // Clearing the range and requesting as a first request sends no dates; the response's
        // lastTs then rebuilds the range in the new mode.
        mDateRangeInfo = null;
        fetchExerciseData(false, true);
    }

    // 切换周或月状态
    private void changeWeekOrMonthStatus() {
        // Turns 2 into 1 and any other value into 2, restyles the tabs, and persists the mode so
        // initView restores it next time.
        if (mExerciseInfoType == 2) {
            mExerciseInfoType = 1;
            chooseWeekStatus();
        } else {
            mExerciseInfoType = 2;
            chooseMonthStatus();
        }
        ExerciseInfoDataHelper.getInstance().setExerciseInfoShowType(mExerciseInfoType);
    }

    // 选中周数据
    private void chooseWeekStatus() {
        // Resource 0 removes the highlight background from the unselected tab.
        tvChooseMonth.setBackgroundResource(0);
        tvChooseMonth.setTextColor(Color.parseColor("#666666"));
        tvChooseWeek.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseWeek.setTextColor(Color.parseColor("#000000"));
    }

    // 选中月数据
    private void chooseMonthStatus() {
        tvChooseWeek.setBackgroundResource(0);
        tvChooseWeek.setTextColor(Color.parseColor("#666666"));
        tvChooseMonth.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseMonth.setTextColor(Color.parseColor("#000000"));
    }

    // 切换上一个日期或下一个日期
    private void onLastNextDateClick(boolean isLast) {
        if (isRequsetingExerciseInfo) {// 已经在请求数据
            return;
        }
        // A null range means the last load failed or a mode switch is pending, so paging stays off
        // until a first request succeeds.
        if (mDateRangeInfo == null) {
            return;
        }
        // Month mode steps by month and any other mode by week. The label is updated before the
        // request, so it shows the new range even if the load then fails.
        if (mExerciseInfoType == 2) {// 按月显示
            if (isLast) {
                mDateRangeInfo = ChooseDateUtil.getLastMonthDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextMonthDateRange(mDateRangeInfo);
            }
        } else {// 按周显示
            if (isLast) {
                mDateRangeInfo = ChooseDateUtil.getLastWeekDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextWeekDateRange(mDateRangeInfo);
            }
        }
        tvCurDate.setText(mDateRangeInfo.range);
        // Sends the new range's dates and keeps the range, because isFirstReq false stops
        // showExerciseInfo from rebuilding it.
        fetchExerciseData(true, false);
    }

    // 请求训练数据，hasDate 为 true 时带上当前日期范围
    private void fetchExerciseData(boolean hasDate, boolean isFirstReq) {
        // Allows one request at a time: the flag is set here and cleared in both callbacks, so any
        // overlapping call is dropped.
        if (isRequsetingExerciseInfo) {// 已经在请求数据
            return;
        }
        isRequsetingExerciseInfo = true;
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        // dateType is always sent. dateStart and dateEnd are added only when hasDate is true and a
        // range exists, taken from startDateMs and endDateMs.
        map.put("dateType", String.valueOf(mExerciseInfoType));
        if (hasDate) {
            if (mDateRangeInfo != null) {
                long dateStart = mDateRangeInfo.startDateMs;
                long dateEnd = mDateRangeInfo.endDateMs;
                map.put("dateStart", String.valueOf(dateStart));
                map.put("dateEnd", String.valueOf(dateEnd));
            }
        }
        map.put("sourcePage", String.valueOf(SOURCE_PAGE));

        BizRequest.getInstance().getExerciseData(map, new RequestListener<BaseModel<ExerciseInfo>>() {
            @Override
            public void onResponse(BaseModel<ExerciseInfo> response) {
                // The flag is cleared before any check, so an invalid response still allows the
                // next request.
                isRequsetingExerciseInfo = false;
                if (ObjectHelper.isIllegal(response) || ObjectHelper.isIllegal(response.data)
                        || response.isIllegal()) {
                    showEmptyStatus();
                    return;
                }
                showExerciseInfo(response.data, isFirstReq);
            }

            @Override
            public void onFailure(Throwable e) {
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }
        });
    }

    /**
     * canForward drives the left arrow and canBackword the right one. INVISIBLE keeps a hidden
     * arrow's space in the row.
     */
    private void showExerciseInfo(ExerciseInfo exerciseInfo, boolean isFirstReq) {
        // 更新左右切换按钮
        ivChooseDateLeft.setVisibility(exerciseInfo.canForward ? View.VISIBLE : View.INVISIBLE);
        ivChooseDateRight.setVisibility(exerciseInfo.canBackword ? View.VISIBLE : View.INVISIBLE);
        // 更新运动时长
        int exerciseTime = (int) Math.ceil(exerciseInfo.exerciseTime / 60f);
        tvExerciseTime.setText(String.valueOf(exerciseTime));
        // 更新卡路里和身体数据
        tvKcal.setText(String.valueOf(Math.round(exerciseInfo.totalCaloriesConsumed)));
        // #.# keeps at most one fraction digit and drops a trailing zero, so 60.0 shows as 60 and
        // 58.34 as 58.3.
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        tvDataWeight.setText(decimalFormat.format(exerciseInfo.currentWeight));
        tvDataBmi.setText(decimalFormat.format(exerciseInfo.bmi));
        String strChangeWeight = "";
        // Only a positive difference gets an explicit plus; a negative one already carries its
        // minus. Current 58.3 and first 60 give -1.7, and a gain of 0.04 formats as +0.
        if (exerciseInfo.currentWeight - exerciseInfo.firstWeight > 0) {
            strChangeWeight = "+" + decimalFormat.format(exerciseInfo.currentWeight - exerciseInfo.firstWeight);
        } else {
            strChangeWeight = decimalFormat.format(exerciseInfo.currentWeight - exerciseInfo.firstWeight);
        }
        tvDataChangeWeight.setText(strChangeWeight);
        // On a first request, the range is rebuilt around the server's lastTs in the current mode,
        // and later paging steps from it.
        if (isFirstReq) {
            mDateRangeInfo = ChooseDateUtil.getDateRange(exerciseInfo.lastTs,
                    mExerciseInfoType);
            tvCurDate.setText(mDateRangeInfo.range);
        }

        // The chart is drawn last because it reads the mDateRangeInfo just set.
        showKcalBarChart(exerciseInfo.caloriesConsumedList);
    }

    // 显示卡路里消耗条形图
    private void showKcalBarChart(List<Float> caloriesConsumedList) {
        // Lists with fewer than seven entries are dropped, and the chart keeps what it showed
        // before, including the empty chart from initView.
        if (caloriesConsumedList == null
                || caloriesConsumedList.size()
                < 7) {// 少于7天的话则认为是无效数据
            return;
        }
        // 获取条形图数据
        List<Float> list = ExerciseInfoDataHelper.getInstance()
                .buildExerciseChartDataList(caloriesConsumedList,
                        mDateRangeInfo,
                        111);
        List<String> bottomDateText = ChooseDateUtil.getBottomDateText(mDateRangeInfo);
        hvBar.showWeekOrMonth(list, mExerciseInfoType, bottomDateText);
    }

    // 更新日期范围
    private void showEmptyStatus() {
        // After a failed or invalid load, the label shows the current range, or one around now if
        // there is none. Both arrows then hide and the range is cleared.
        if (mDateRangeInfo == null) {
            mDateRangeInfo = ChooseDateUtil.getDateRange(System.currentTimeMillis(),
                    mExerciseInfoType);
        }
        tvCurDate.setText(mDateRangeInfo.range);
        ivChooseDateLeft.setVisibility(View.INVISIBLE);
        ivChooseDateRight.setVisibility(View.INVISIBLE);
        mDateRangeInfo = null;
    }

    /**
     * Called from the getInfo callback. Returns once the fragment has no activity, since image
     * loading and the tap targets use it.
     */
    private void showDancePrivilegeStatus(LoginModel loginModel) {
        if (getActivity() == null) {
            return;
        }

        // The card appears only once mVipCardPicture has been read. dancePrivilege chooses between
        // the vipcard and unvipcard images and decides where a tap goes.
        if (mVipCardPicture != null && ivVipCard != null) {
            ImageManager.load(getActivity(),
                    loginModel.dancePrivilege ? mVipCardPicture.vipcard : mVipCardPicture.unvipcard,
                    ivVipCard);
            ivVipCard.setVisibility(View.VISIBLE);
            // The listener captures this response's loginModel, and each later response replaces
            // it, so taps follow the latest privilege state.
            ivVipCard.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (DisplayUtils.isFastDoubleClickNew(ivVipCard.getId())) {
                    return;
                }
                if (loginModel.dancePrivilege) {
                    VipCenterActivity.start(getActivity(), VipCenterActivity.class);
                } else {
                    // Entrance 4 matches the check in the YSJDPaySuccessEvent handler, so a
                    // payment started here leads to YSJDCommonDialogFragment.
                    YSJDPayActivity.start(getActivity(), 4);
                }
            });
        }

        // A positive due time shows the icon and text. Zero or less hides the icon with GONE and
        // the text with INVISIBLE, which keeps the text's space in the layout.
        if (loginModel.dancePrivilegeDueTime > 0) {
            ivPrivilege.setVisibility(View.VISIBLE);
            tvDancePrivilegeDueTime.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(tvDancePrivilegeDueTime, View.VISIBLE);

            ivPrivilege.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (DisplayUtils.isFastDoubleClickNew(ivPrivilege.getId())) {
                    return;
                }
                if (loginModel.dancePrivilege) {
                    VipCenterActivity.start(getActivity(), VipCenterActivity.class);
                } else {
                    YSJDPayActivity.start(getActivity(), 4);
                }
            });
            tvDancePrivilegeDueTime.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (DisplayUtils.isFastDoubleClickNew(tvDancePrivilegeDueTime.getId())) {
                    return;
                }
                if (loginModel.dancePrivilege) {
                    VipCenterActivity.start(getActivity(), VipCenterActivity.class);
                } else {
                    YSJDPayActivity.start(getActivity(), 4);
                }
            });

            // An active privilege shows its due date formatted by DateHelper with a suffix.
            // Otherwise the expired string and the out-of-date icon are shown.
            if (loginModel.dancePrivilege) {
                String dueDate = DateHelper.getStringDateByTimestamp(loginModel.dancePrivilegeDueTime,
                        "yyyy\u5e74MM\u6708dd\u65e5");
                String dueStr = dueDate + "到期";
                tvDancePrivilegeDueTime.setText(dueStr);
                ivPrivilege.setImageResource(R.drawable.icon_ysjd_privilege);
            } else {
                tvDancePrivilegeDueTime.setText(R.string.user_center_vip_expired);
                ivPrivilege.setImageResource(R.drawable.icon_ysjd_privilege_out_date);
            }
        } else {
            ivPrivilege.setVisibility(View.GONE);
            tvDancePrivilegeDueTime.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(tvDancePrivilegeDueTime, View.INVISIBLE);
        }
    }

    /**
     * A valid body replaces the adapter data, while a failure or invalid body keeps the old items.
     * Both paths switch the page to the built tab view.
     */
    private void fetchBuiltDanceMenuData() {
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getUserDanceMenuSelfBuilt(map, new RequestListener<BaseModel<UserPersonalModel>>() {
            @Override
            public void onResponse(BaseModel<UserPersonalModel> response) {
                if (!ObjectHelper.isIllegal(response)
                        && !ObjectHelper.isIllegal(response.data)
                        && !response.isIllegal()) {
                    createdMenuAdapter.updateData(response.data.selfBuiltDanceMenuList);
                }
                showBuiltDanceMenu();
            }

            @Override
            public void onFailure(Throwable e) {
                showBuiltDanceMenu();
            }
        });
    }

    /**
     * If any layer is invalid, including the list itself, the method logs and shows the empty
     * text. The adapter keeps its old data but is hidden.
     */
    private void fetchCollectDanceMenuData() {
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getUserDanceMenuCollect(map, new RequestListener<BaseModel<UserPersonalModel>>() {
            @Override
            public void onResponse(BaseModel<UserPersonalModel> response) {
                if (ObjectHelper.isIllegal(response)
                        || ObjectHelper.isIllegal(response.data)
                        || response.isIllegal()
                        || ObjectHelper.isIllegal(response.data.collectedDanceMenuList)) {
                    AliLogManager.loge(TAG, "getUserDanceMenuCollect onResponse == null");
                    showEmptyCollectDanceMenu();
                    return;
                }
                collectedMenuAdapter.updateData(response.data.collectedDanceMenuList);
                showNormalCollectDanceMenu();
            }

            @Override
            public void onFailure(Throwable e) {
                showEmptyCollectDanceMenu();
            }
        });
    }

    // 显示创建歌单
    private void showBuiltDanceMenu() {
        // Each show method returns when the fragment is detached, since getResources needs an
        // attached fragment.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The active tab is black at 16 sp and the other is gray at 14 sp; setTextSize with a
        // single value uses sp.
        tvBuiltDanceMenu.setTextColor(getResources().getColor(R.color.black));
        tvCollectDanceMenu.setTextColor(getResources().getColor(R.color.sup_color_gray9));
        tvBuiltDanceMenu.setTextSize(16);
        tvCollectDanceMenu.setTextSize(14);

        // The built list is shown, and both collected views are removed with GONE.
        rvBuiltDanceMenu.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rvBuiltDanceMenu, View.VISIBLE);
        rvCollectDanceMenu.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(rvCollectDanceMenu, View.GONE);
        tvCollectDanceMenuEmpty.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(tvCollectDanceMenuEmpty, View.GONE);
    }

    // 显示收藏的歌单
    private void showNormalCollectDanceMenu() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        tvBuiltDanceMenu.setTextColor(getResources().getColor(R.color.sup_color_gray9));
        tvCollectDanceMenu.setTextColor(getResources().getColor(R.color.black));
        tvBuiltDanceMenu.setTextSize(14);
        tvCollectDanceMenu.setTextSize(16);

        // The built list goes INVISIBLE rather than GONE, so it still holds its height while the
        // collected list is shown.
        rvBuiltDanceMenu.setVisibility(View.INVISIBLE);
        VdsAgent.onSetViewVisibility(rvBuiltDanceMenu, View.INVISIBLE);
        rvCollectDanceMenu.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rvCollectDanceMenu, View.VISIBLE);
        tvCollectDanceMenuEmpty.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(tvCollectDanceMenuEmpty, View.GONE);
    }

    // 显示空的收藏歌单列表
    private void showEmptyCollectDanceMenu() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Uses the same tab styling as the normal collected view, but only the empty text is
        // visible; the built list again keeps its space.
        tvCollectDanceMenu.setTextColor(getResources().getColor(R.color.black));
        tvBuiltDanceMenu.setTextColor(getResources().getColor(R.color.sup_color_gray9));
        tvBuiltDanceMenu.setTextSize(14);
        tvCollectDanceMenu.setTextSize(16);

        rvBuiltDanceMenu.setVisibility(View.INVISIBLE);
        VdsAgent.onSetViewVisibility(rvBuiltDanceMenu, View.INVISIBLE);
        rvCollectDanceMenu.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(rvCollectDanceMenu, View.GONE);
        tvCollectDanceMenuEmpty.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(tvCollectDanceMenuEmpty, View.VISIBLE);
    }

    /**
     * Shared by tvCreateMenu and the adapter's create entry. Skipped when getFragmentManager
     * returns null.
     */
    private void showBuiltDanceMenuDialog() {
        YSJDUserCreateMenuDialog dialog = new YSJDUserCreateMenuDialog();
        if (!dialog.isAdded() && getFragmentManager() != null) {
            dialog.show(getFragmentManager(), YSJDUserCreateMenuDialog.class.getSimpleName());
        }
    }

    /**
     * Delivered on the main thread. Only entrance 4, the value this page passes to
     * YSJDPayActivity, shows the dialog, which goes on the child fragment manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDPaySuccessEvent event) {
        if (event.entrance == 4) {
            new YSJDCommonDialogFragment().show(getChildFragmentManager()
                    , YSJDCommonDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Uses EventBus's default thread mode, so it runs on the posting thread. A behavior of
     * danceMenu scrolls the page to its bottom.
     */
    @Subscribe
    public void onEvent(EventBusEvents.JumpToUserCenterEvent event) {
        if ("danceMenu".equals(event.behavior)) {
            nestedScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Layout for this page; every view id that initView looks up must exist in it, or the listener
     * setup on that view fails.
     */
    @Override
    public int getRootLayout() {
        return R.layout.fragment_user_center;
    }
}
