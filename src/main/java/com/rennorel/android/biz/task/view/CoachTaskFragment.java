/*
 * Shows a coach-led training plan as a calendar page and keeps it in step with the server and app
 * events. On each visible resume it checks the network and fetches calendar data. showContent
 * strips the known flag keys from that data. It then picks one of three views: an empty state, a
 * novice-course card, or a calendar whose remaining date entries become day marks. Tapping a day
 * through the intercept listener stores it in nowday and calls fetchData, which fills the schedule
 * container only if nowday still matches when the reply arrives. The fields hasSchedule, expired,
 * noviceCourse, leadModel, today and nowday are written by showContent and the calendar listener
 * and read by updateContainer, so their order matters.
 */
package com.rennorel.android.biz.task.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.coach.model.LeadModel;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.course.view.cardview.CardView;
import com.rennorel.android.biz.growth.activity.ExclusiveTeacherActivity;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.UserBodyDataDialogFragment;
import com.rennorel.android.biz.me.model.BodyDataStatusModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.biz.plan.CalendarViewManager;
import com.rennorel.android.biz.plan.QuestionnaireController;
import com.rennorel.android.biz.plan.model.ScheduleListModel;
import com.rennorel.android.biz.plan.model.TodayScheduleModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.collection.GrowingIO;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class CoachTaskFragment extends BaseFragment {
    /**
     * Log tag built from CurrentTaskFragment's simple name, so log lines from this fragment carry
     * that name.
     */
    private static final String TAG = CurrentTaskFragment.class.getSimpleName();
    private ImageView ivCurrentTaskImage;
    private TextView tvTips;
    private TextView tvWechatTip;
    private RelativeLayout rlGuideWeChat;
    private CalendarView calendarView;

    /**
     * Set from the calendar response in showContent; it decides between the calendar layout and
     * the no-schedule layout.
     */
    private boolean hasSchedule;
    /**
     * Set in showContent and read only by updateContainer, where true adds the go-choose-course
     * button (and possibly the questionnaire entry) to a day with nothing scheduled.
     */
    private boolean expired;
    /**
     * nowday is the day currently selected in the calendar and today is the real current day, both
     * as yyyy-MM-dd strings; comparing them gates the novice card, the weight card and stale
     * replies.
     */
    private String nowday;
    private String today;
    private LeadModel leadModel;
    private NetFailComponent netFailComponent;
    /**
     * Timestamp of the last day reported by handleGIO; it starts at 0 so the first locked day is
     * always reported, and the same day is not reported twice in a row.
     */
    private long lastPostGIODate;
    private TextView tvDate;
    private RelativeLayout rvCalendarArea;
    private View vEmpty;
    private View vSlimPlan;
    /**
     * Last selected calendar position, refreshed by the intercept listener, so onResume can scroll
     * back to it.
     */
    private int day;
    private int month;
    private int year;
    private LinearLayout llItem;
    private View vPadding;
    private View vPadding2;
    private LinearLayout llContainer;
    private RelativeLayout rlLoading;
    private RelativeLayout rvCourseUnLock;
    private TextView tvUnLockTip;


    /**
     * Month labels indexed directly by month number 1 to 12, with index 0 unused; month 3 gives
     * nums[3] followed by "月".
     */
    private static final String[] nums = new String[]{
            "零", "一", "二", "三", "四",
            "五", "六", "七", "八",
            "九", "十", "十一", "十二"
    };
    /**
     * Kept from the last calendar response so updateContainer can decide whether the novice card
     * belongs on the selected day.
     */
    private JsonObject noviceCourse;
    private View shadow;
    private TextView tvGoCurriculaVariable;
    private RelativeLayout rlBindPhoneNumber;
    private RecrodWeightView recrodWeightView;
    private UnlockTipView unlockTipView;

    /**
     * Empty arguments bundle; the fragment reads no arguments.
     */
    public static CoachTaskFragment newInstance() {
        Bundle args = new Bundle();
        CoachTaskFragment fragment = new CoachTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the event handlers below receive
        // events for the fragment's whole lifetime, including while it is hidden or paused.
        EventBusManager.register(this);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here and not in initView because onResume and showFail both need it; its refresh
        // hook reruns onResume so the network check and fetches repeat.
        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                onResume();
            }
        });

    }

    @Override
    public void initData() {
        super.initData();
        // Both start as the real current day, so before any tap the selected day counts as today.
        today = DateHelper.getStringDateByTimestamp(System.currentTimeMillis(), "yyyy-MM-dd");
        nowday = today;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        vSlimPlan = view.findViewById(R.id.iv_slim_plan);
        rlBindPhoneNumber = view.findViewById(R.id.rl_bind_phone_number);
        rlLoading = view.findViewById(R.id.rl_loading);
        recrodWeightView = view.findViewById(R.id.rl_record_weight);
        // Weight card callbacks: a tap opens the body-data dialog preset to the shown weight, and
        // close asks whether to keep showing the card.
        recrodWeightView.setClickItemListener(new RecrodWeightView.ClickItmeListener() {
            @Override
            public void onClick(float weight) {
                UserBodyDataDialogFragment userBodyDataDialogFragment = new UserBodyDataDialogFragment();
                userBodyDataDialogFragment.setSelectedData(weight);
                userBodyDataDialogFragment.show(getChildFragmentManager(), UserBodyDataDialogFragment.class.getSimpleName());
            }

            @Override
            public void onClose() {
                AlertManager.show(getChildFragmentManager(), "不再展示记录体重功能", "若要记录体重,可以在右下角“我的”页面中点击身体数据进行记录", "不再展示", "继续展示", true, new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {

                    }

                    // Hides the card and stores is_show_recode_weight as false; onResume,
                    // showContent and fetchData all read that flag, so the card stays hidden from
                    // then on. onPositive leaves everything unchanged.
                    @Override
                    public void onNegative() {
                        recrodWeightView.setVisibility(View.GONE);
                        SPManager.getInstance().putBoolean(getContext(), "is_show_recode_weight", false);
                    }
                });

            }
        });
        unlockTipView = view.findViewById(R.id.tputv_unlock);
        vEmpty = view.findViewById(R.id.v_current_task_empty);
        tvTips = view.findViewById(R.id.tv_current_task_tips);
        ivCurrentTaskImage = view.findViewById(R.id.iv_current_task_image);
        tvWechatTip = view.findViewById(R.id.tv_wechat_tip);
        rlGuideWeChat = view.findViewById(R.id.rl_guide_weChat);
        rlGuideWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExclusiveTeacherActivity.start(getActivity(), 1);
            }
        });
        calendarView = view.findViewById(R.id.calendarView);
        tvDate = view.findViewById(R.id.tv_calendar_date);
        rvCalendarArea = view.findViewById(R.id.rv_calendar_area);
        llItem = view.findViewById(R.id.ll_item);
        vPadding = view.findViewById(R.id.v_padding);
        vPadding2 = view.findViewById(R.id.v_padding2);
        tvGoCurriculaVariable = view.findViewById(R.id.tv_go_curricula_variable);
        rvCourseUnLock = view.findViewById(R.id.course_unlock_dialog);
        tvUnLockTip = view.findViewById(R.id.tv_unlock_tip);
        TextView tvSTCConfirm = view.findViewById(R.id.tv_ystc_alert_confirm);
        tvSTCConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CourseUnLockActivity.start(getContext());
            }
        });
        tvGoCurriculaVariable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch to course choosing is delegated through the event bus, not started
                // here.
                EventBusManager.post(new EventBusEvents.GoChooseCourse());
            }
        });
        llContainer = view.findViewById(R.id.ll_container);
        shadow = view.findViewById(R.id.iv_title_bar_shadow);
        // Seeds the saved position with the calendar's current day so the first onResume scrolls
        // to today.
        day = calendarView.getCurDay();
        month = calendarView.getCurMonth();
        year = calendarView.getCurYear();
        // The first label has no year, matching the same-year rule in onMonthChange.
        tvDate.setText(nums[calendarView.getCurMonth()] + "月");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, the failure view is shown and nothing is fetched; the failure view's
        // refresh calls back into this method.
        if (!NetworkManager.isNetworkConnected(getActivity())) {
            showFail();
            return;
        }
        // Removes any earlier failure view once the network is back.
        netFailComponent.remove(getChildFragmentManager());
        // A hidden fragment skips the fetches; only a visible one reloads the calendar, restores
        // the saved day and, if the card is still enabled, reloads the weight.
        if (!isHidden()) {
            fetchCalendar();
            calendarView.scrollToCalendar(year, month, day);
            if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "is_show_recode_weight", true)) {
                getRecodeWeight();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Detaching the intercept listener stops day taps from firing fetches while paused;
        // showCalendar attaches it again after the next calendar response with a schedule.
        if (!isHidden()) {
            calendarView.setOnCalendarInterceptListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    /**
     * Applies the calendar response. It returns early on an illegal or JSON-null payload, shows
     * the bind-phone entry when needed, and then pulls out the known keys and removes them, so
     * later only date entries remain in data. hasSchedule and expired are always removed, and the
     * other keys only when present as the expected type.
     */
    public void showContent(BaseModel<JsonElement> baseModel) {
        if (ObjectHelper.isIllegal(baseModel) ||
                ObjectHelper.isIllegal(baseModel.data) || baseModel.data.isJsonNull()) {
            return;
        }
        JsonObject data = (JsonObject) baseModel.data;
        if (data == null) {
            return;
        }
        if (!LoginController.hasMobile()) {
            rlBindPhoneNumber.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated responses from stacking several bind-phone cards.
            rlBindPhoneNumber.removeAllViews();
            View bindPhoneButton = LayoutInflater.from(getActivity()).inflate(R.layout.layout_permentrance, null);
            CardView cardview = bindPhoneButton.findViewById(R.id.cardview_permEntrance);
            ImageView imageView = bindPhoneButton.findViewById(R.id.iv_permEntrance);
            imageView.setImageResource(R.drawable.icon_bind_phone_number);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            bindPhoneButton.setLayoutParams(params);
            rlBindPhoneNumber.addView(bindPhoneButton);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginController.oneClickLogin(getActivity());
                }
            });
        } else {
            rlBindPhoneNumber.setVisibility(View.GONE);
        }
        hasSchedule = GsonManager.getAsBoolean(data, "hasSchedule");
        data.remove("hasSchedule");
        expired = GsonManager.getAsBoolean(data, "expired");
        data.remove("expired");

        noviceCourse = GsonManager.getAsJsonObject(data, "noviceCourse");
        if (noviceCourse != null) {
            data.remove("noviceCourse");
        }
        JsonObject leadJson = GsonManager.getAsJsonObject(data, "lead");
        if (leadJson != null) {
            leadModel = GsonManager.fromJson(leadJson.toString(), LeadModel.class);
            data.remove("lead");
        } else {
            // Reset to null on a response without a lead, so showLeadWeChat hides a banner left
            // from an earlier response.
            leadModel = null;
        }
        String noScheduleTip = GsonManager.getAsString(data, "noScheduleTip");
        if (noScheduleTip != null) {
            data.remove("noScheduleTip");
        }
        JsonObject noScheduleImageJson = GsonManager.getAsJsonObject(data, "noScheduleImage");
        if (noScheduleImageJson != null) {
            data.remove("noScheduleImage");
        }

        // Without a schedule the calendar and the day container are hidden. Either the default
        // empty image and tip are shown, or, when noviceCourse exists, the novice card alone is
        // shown.
        if (!hasSchedule) {
            //没有日历
            if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "is_show_recode_weight", true)) {
                recrodWeightView.setVisibility(View.VISIBLE);
            }
            rvCalendarArea.setVisibility(View.GONE);
            llContainer.setVisibility(View.GONE);
            if (noviceCourse == null) {
                //没有课程,展示默认图片
                llItem.setVisibility(View.GONE);
                vEmpty.setVisibility(View.VISIBLE);
                vPadding.setVisibility(View.VISIBLE);
                if (noScheduleTip != null) {
                    tvTips.setText(noScheduleTip);
                }
                if (noScheduleImageJson != null) {
                    // Server image is only loaded when present; otherwise the layout's existing
                    // image stays.
                    ImageModel image = GsonManager.fromJson(noScheduleImageJson.toString(), ImageModel.class);
                    String imageUrl = CommonFactory.buildImageUrl(image);
                    ImageManager.load(getActivity(), imageUrl, ivCurrentTaskImage, R.drawable.ysca_holder_catagory);
                }
            } else {
                //展示小白初学课
                llItem.setVisibility(View.VISIBLE);
                vPadding2.setVisibility(View.GONE);
                vEmpty.setVisibility(View.GONE);
                vPadding.setVisibility(View.GONE);
                CourseModel courseModel = GsonManager.fromJson(noviceCourse.toString(), CourseModel.class);
                showNoviceCourse(courseModel);
            }
        } else {
            rvCalendarArea.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            //展示日历
            showCalendar(data);
            if (noviceCourse != null) {
                CourseModel courseModel = GsonManager.fromJson(noviceCourse.toString(), CourseModel.class);
                showNoviceCourse(courseModel);
            }
        }

        // Runs on both branches so the lead banner always reflects the latest leadModel.
        showLeadWeChat();
    }

    /**
     * Loads one day's schedule. date is a yyyy-MM-dd string; currentDate is its parsed timestamp,
     * sent as a decimal string.
     */
    private void fetchData(final String date) {
        final long currentDate = DateHelper.stringDateToTimestamp(date, "yyyy-MM-dd");
        LogHelper.i(TAG, " currentDate: " + currentDate + "nowday" + nowday + "String date:" + date);
        Map<String, String> fieldMap = BizCommonFieldMap.buildCommonFieldMap();
        fieldMap.put("currentDate", currentDate + "");
        BizRequest.getInstance().fetchScheduleDay(fieldMap, new RequestListener<BaseModel<TodayScheduleModel>>() {
            @Override
            public void onResponse(BaseModel<TodayScheduleModel> response) {
                LogHelper.i(TAG, " nowday: " + nowday + "String date:" + date);
                if (ObjectHelper.isIllegal(response)) {
                    return;
                }
                // A reply is applied only if the user has not picked another day since the
                // request. For example, after tapping day A and then day B, the late reply for A
                // fails this check and does not overwrite B. The weight card shows only when the
                // selected day is today and the card is enabled.
                if (date.equals(nowday)) {
                    rlLoading.setVisibility(View.GONE);
                    updateContainer(response.data);
                    if (today.equals(date)) {
                        if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "is_show_recode_weight", true)) {
                            recrodWeightView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        recrodWeightView.setVisibility(View.GONE);
                    }
                }
                // Runs for every legal reply, even stale ones, so locked-day tracking is keyed by
                // the requested day, not by the selection.
                handleGIO(currentDate, response.data);
            }

            @Override
            public void onFailure(Throwable error) {
                showFail();
            }
        });
    }

    /**
     * Refreshes the day area from one day's schedule. It sets the pay-lock banner, clears and
     * refills llContainer, and shows the novice card only when the selected day is today. If the
     * day has no entries, it picks the empty, questionnaire or novice state.
     */
    private void updateContainer(TodayScheduleModel todayScheduleModel) {
        showLeadWeChat();
        if (todayScheduleModel == null) {
            return;
        }
        // unlock_is_show defaults to false when never stored; UnlockTipView decides with it and
        // the model what to show.
        boolean isShow = SPManager.getInstance().getBoolean(BizApplication.getInstance(), "unlock_is_show", false);
        unlockTipView.showUnLockTip(isShow, todayScheduleModel);
        if (todayScheduleModel.payLock) {
            //今天是否未付款
            tvUnLockTip.setText(todayScheduleModel.unLockTip);
            rvCourseUnLock.setVisibility(View.VISIBLE);
        } else {
            rvCourseUnLock.setVisibility(View.GONE);
        }
        // Cleared before the branch so an empty day leaves no cards from the previously selected
        // day.
        llContainer.removeAllViews();
        if (noviceCourse != null) {
            if (today.equals(nowday)) {
                llItem.setVisibility(View.VISIBLE);
                vPadding2.setVisibility(View.VISIBLE);
            } else {
                llItem.setVisibility(View.GONE);
                vPadding2.setVisibility(View.GONE);
            }

        } else {
            llItem.setVisibility(View.GONE);
            vPadding2.setVisibility(View.GONE);
        }
        if (todayScheduleModel.scheduleList != null && todayScheduleModel.scheduleList.size() != 0) {
            vSlimPlan.setVisibility(View.GONE);
            showCurrentDaySchedule(todayScheduleModel);
        } else {
            //展示没有安排的图片
            llContainer.setVisibility(View.GONE);
            // On today with a novice course, the novice card stands in for the empty picture, so
            // both empty views are hidden.
            if (today.equals(nowday) && noviceCourse != null) {
                vEmpty.setVisibility(View.GONE);
                vSlimPlan.setVisibility(View.GONE);
            } else {
                vEmpty.setVisibility(View.VISIBLE);
                // An expired plan always shows the go-choose-course button. When the questionnaire
                // is open, the slim-plan entry also replaces the empty picture; a fast double tap
                // on it is ignored.
                if (expired) {
                    //显示再来一期
                    if (QuestionnaireController.getInstance() .isOpen()) {
                        vEmpty.setVisibility(View.GONE);
                        vSlimPlan.setVisibility(View.VISIBLE);
                        vSlimPlan.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (DisplayUtils.isFastDoubleClick()) {
                                    return;
                                }
                                QuestionnaireController.getInstance().start(getActivity());
                            }
                        });
                    }
                    tvGoCurriculaVariable.setVisibility(View.VISIBLE);
                } else {
                    vSlimPlan.setVisibility(View.GONE);
                    tvGoCurriculaVariable.setVisibility(View.GONE);
                }
                if (todayScheduleModel.noScheduleTip != null) {
                    tvTips.setText(todayScheduleModel.noScheduleTip);
                }
                if (todayScheduleModel.noScheduleImage != null) {
                    ImageManager.load(getActivity(), todayScheduleModel.noScheduleImage.url, ivCurrentTaskImage, R.drawable.ysca_holder_catagory);
                }
            }
        }
    }

    /**
     * Sends a locked-day event for each schedule entry when the day is pay-locked and differs from
     * the last day reported. Any exception, such as a null model, list or schedule, is caught and
     * printed, so a failed report never reaches the caller. lastPostGIODate is updated only after
     * the whole list is sent.
     */
    private void handleGIO(long now, TodayScheduleModel todayScheduleModel) {
        LogHelper.i(TAG, "handleGIO todayScheduleModel " + todayScheduleModel);
        try {
            if (todayScheduleModel.payLock) {
                if (now != lastPostGIODate) {
                    List<ScheduleListModel> list = todayScheduleModel.scheduleList;
                    for (ScheduleListModel item : list
                    ) {
                        GrowingIO.getInstance().track("client_calendar_day_locked_sw",
                                new JSONObject()
                                        .put("startDate", DateHelper.getStringDateByTimestamp(item.schedule.startDate, "yyyy-MM-dd"))
                                        .put("isFinished", LoginController.isNovice()?"未完成":"完成")
                                        .put("coachName", LoginController.getVipCoachName())
                                        .put("scheduleName", item.schedule.scheduleName));
                    }
                    lastPostGIODate = now;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Empty view is hidden before the activity check, so a detached fragment still ends with the
     * container visible but unfilled.
     */
    private void showCurrentDaySchedule(TodayScheduleModel todayScheduleModel) {
        vEmpty.setVisibility(View.GONE);
        llContainer.setVisibility(View.VISIBLE);
        if (getActivity() == null) {
            return;
        }
        for (ScheduleListModel listModel : todayScheduleModel.scheduleList) {
            // The first null entry or null schedule ends the whole loop, so entries after it are
            // not added.
            if(listModel==null||listModel.schedule==null)return;
            CurrentCourseListView currentCourseListView = new CurrentCourseListView(getContext());
            currentCourseListView.setData(listModel);
            llContainer.addView(currentCourseListView);

        }
    }

    /**
     * Puts the calendar into single-select mode, installs the month-label and day-selection
     * listeners, and turns the remaining date entries of data into scheme marks. Listeners are set
     * again on every call, so each calendar response replaces the previous ones.
     */
    public void showCalendar(JsonObject data) {
        calendarView.setSelectSingleMode();
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                // The two comparisons together mean the years are equal. Same year gives a label
                // like nums[5]+"月"; another year gives the year prefix plus the month label.
                if (calendarView.getCurYear() >= year && calendarView.getCurYear() <= year) {
                    tvDate.setText(nums[month] + "月");
                } else {
                    tvDate.setText(year + "年" + nums[month] + "月");
                }
            }
        });
        calendarView.setOnCalendarInterceptListener(new CalendarView.OnCalendarInterceptListener() {
            @Override
            public boolean onCalendarIntercept(Calendar calendar) {
                String date = DateHelper.getStringDateByTimestamp(calendar.getTimeInMillis(), "yyyy-MM-dd");
                // Loading overlay appears only when the day actually changes. nowday is updated
                // before fetchData so the reply's staleness check compares against this day.
                if (!nowday.equals(date)) {
                    rlLoading.setVisibility(View.VISIBLE);
                }
                nowday = date;

                fetchData(nowday);
                day = calendar.getDay();
                month = calendar.getMonth();
                year = calendar.getYear();
                // Returning false means the day is not intercepted, so the calendar keeps handling
                // the selection normally.
                return false;
            }

            @Override
            public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

            }
        });
        // Only remaining keys that map to a JSON object become marks; see the key removal in
        // showContent.
        Map<String, JsonObject> map = new HashMap<>();
        for (String key : data.keySet()) {
            JsonObject item = GsonManager.getAsJsonObject(data, key);
            if (item == null) {
                continue;
            }
            map.put(key, item);
        }
        // Returns early when ObjectHelper rejects the map, and setSchemeDate is then not called
        // for this response.
        if (ObjectHelper.isIllegal(map)) {
            return;
        }
        Map<String, Calendar> map1 = new HashMap<>();
        Set<Map.Entry<String, JsonObject>> set = map.entrySet();
        for (Map.Entry<String, JsonObject> p : set) {
            String time = p.getKey();
            // Each scheme Calendar is keyed by its own string form, so two date keys that produce
            // the same Calendar collapse into one mark.
            map1.put(CalendarViewManager.getSchemeCalendar(time, p.getValue()).toString(), CalendarViewManager.getSchemeCalendar(time, p.getValue()));
        }
        calendarView.setSchemeDate(map1);

    }

    /**
     * Shows the guide banner only when a lead with non-empty content exists; otherwise it is
     * hidden.
     */
    private void showLeadWeChat() {
        if (leadModel == null || TextUtils.isEmpty(leadModel.leadContent)) {
            rlGuideWeChat.setVisibility(View.GONE);
            return;
        }
        rlGuideWeChat.setVisibility(View.VISIBLE);
        tvWechatTip.setText(leadModel.leadContent);
    }

    /**
     * Fills llItem with one clickable course card. It does nothing without an activity, a model,
     * or an image url, so llItem keeps whatever it held before in those cases.
     */
    private void showNoviceCourse(final CourseModel courseModel) {

        if (courseModel == null || getActivity() == null) {
            return;
        }
        if (courseModel.image != null && !TextUtils.isEmpty(courseModel.image.url)) {
            llItem.removeAllViews();

            View singleCourse = LayoutInflater.from(getActivity()).inflate(R.layout.layout_permentrance, null);
            CardView cardview = singleCourse.findViewById(R.id.cardview_permEntrance);
            ImageView imageView = singleCourse.findViewById(R.id.iv_permEntrance);
            ImageManager.load(CoachTaskFragment.this, CommonFactory.buildImageUrl(courseModel.image), imageView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            singleCourse.setLayoutParams(params);
            llItem.addView(singleCourse);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CourseService.getInstance().startCourseWithModel(courseModel);
                }
            });
        }
    }


    private void fetchCalendar() {
        BizRequest.getInstance().fetchCalendar(BizCommonFieldMap.buildCommonFieldMap(), new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> baseModel) {
                try {
                    showContent(baseModel);
                } catch (Exception e) {
                    // Any exception thrown while applying the response is shown in an alert with
                    // its message and does not propagate out of the callback.
                    AlertManager.show(getContext(), "fetchCalendar onResponse " + e.getMessage(), null);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showFail();
            }
        });
    }

    /**
     * Besides showing the refresh view, it detaches the day listener so taps cannot start fetches
     * while the page is in the failure state.
     */
    private void showFail() {
        netFailComponent.add(this, R.id.rl_net_refresh);
        calendarView.setOnCalendarInterceptListener(null);

    }

    /**
     * Requests body-data status with dataType "0". An illegal reply resets the card to weight 0,
     * and a network failure shows the same failure view as the calendar fetch.
     */
    private void getRecodeWeight() {
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("dataType", String.valueOf(0));
        BizRequest.getInstance().getBodyDataStatus(map, new RequestListener<BaseModel<BodyDataStatusModel>>() {
            @Override
            public void onResponse(BaseModel<BodyDataStatusModel> Response) {
                if (ObjectHelper.isIllegal(Response) || Response.isIllegal()) {
                    recrodWeightView.setCurrentWeight(0);
                    return;
                }
                recrodWeightView.showRecodeWeight(Response.data);
            }

            @Override
            public void onFailure(Throwable throwable) {
                showFail();
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.RefreshRecodeWeight event) {
        // The card is reloaded on every change, but the stored user weight changes only when the
        // record's createDate equals the start of the current day in milliseconds.
        getRecodeWeight();
        long startTime = ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis());
        if (event.userBodyDataModel.createDate == startTime) {
            //今日重量发生变化
            LoginController.setWeight(event.userBodyDataModel.weight);
        }
    }

    /**
     * 支付成功日历刷新处理逻辑
     */
    @Subscribe
    public void onEvent(EventBusEvents.PaySuccessEvent event) {
        // The flag is set right away, but the asynchronous fetchCalendar reply overwrites it in
        // showContent. Without a threadMode the handler runs on the posting thread.
        fetchCalendar();
        hasSchedule = true;
        AfterApplyDialogFragment fragment = new AfterApplyDialogFragment();
        if (event.enrollPopupModel != null) {
            // An undispatched enrollment shows only the add-WeChat dialog and returns, so the
            // after-apply dialog is skipped.
            if (!event.enrollPopupModel.dispatched) {
                AddWechatDialogFragment addWechatFragment = new AddWechatDialogFragment();
                addWechatFragment.enrollPopupModel = event.enrollPopupModel;
                addWechatFragment.show(getChildFragmentManager(), AddWechatDialogFragment.class.getSimpleName());
                return;
            }
            fragment.title = event.enrollPopupModel.enrollPopupTitle;
            fragment.tip = event.enrollPopupModel.enrollPopupContent;
        } else {
            // Without a popup model the dialog uses built-in text with the coach name filled into
            // %s.
            fragment.title = String.format("恭喜您已成功报名了\n%s教练的课程", event.coachName);
            fragment.tip = "请留意您的微信，24小时内会有助教联系您～";
        }
        fragment.show(getChildFragmentManager(), AfterApplyDialogFragment.class.getSimpleName());
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_coach_task;
    }

}
