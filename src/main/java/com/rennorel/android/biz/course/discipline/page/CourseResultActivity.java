/*
 * Shows a workout report screen and fills it from one of four server requests. initView binds the
 * views, sizes the blurred background and wires a network-failure fragment whose refresh reruns
 * initData. initData merges the intent's "data" map into common request fields and picks an
 * endpoint from the route extra. Each response goes to showContent and each failure to showFail.
 * showContent stores the model and sets the route, canShare and WeChat-guide flags that the share
 * click and the title-bar gradient read afterwards.
 */
package com.rennorel.android.biz.course.discipline.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.model.LeadModel;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.discipline.adapter.CourseResultAdapter;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.course.view.FlipNumberView;
import com.rennorel.android.biz.course.view.HistogramView;
import com.rennorel.android.biz.course.view.MagicCirclePointView;
import com.rennorel.android.biz.growth.activity.ExclusiveTeacherActivity;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.TitleBarView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * 运动结果的Activity
 */

public class CourseResultActivity extends BaseActivity {
    private TextView tvTime;
    private RecyclerView rvMotion;
    private ImageView ivCover;
    private MagicCirclePointView cpScore;
    private FlipNumberView fnvScore;
    private FlipNumberView fnvMotionCount;
    private FlipNumberView fnvTime;
    private FlipNumberView fnvKcal;

    private TextView tvCourseIndex;
    private TextView tvCourseTarget;
    private TextView tvWholeCourse;
    private LinearLayout llCourseIndex;
    private ImageView ivCourseBg;

    /**
     * Raw calorie-histogram JSON from the report. It is parsed for the chart and also passed as-is
     * to the share screen.
     */
    private String kcalBarData;

    /**
     * Set from the KEY_ROUTE extra in initData; it decides which request is sent and whether
     * sharing and back-key events apply.
     */
    private String route = "";
    private String titleName = "";
    /**
     * Starts from the KEY_CAN_SHARE extra and is forced to true in showContent when the route
     * equals the discipline-complete path.
     */
    private boolean canShare = false;

    private RelativeLayout rlGuideWeChat;
    private TextView tvWechatTip;
    private TextView tvShareTip;
    private NestedScrollView scrollContainer;
    private LoadingHelper loadingHelper;
    private ReportModel mReportModel;

    private HistogramView bcvConsumeSpeed;
    private ImageView ivAbnormityBg;
    private TextView tvAbnormityText;
    private NetFailComponent netFailComponent;

    /**
     * One tip is picked with nextInt(3), so the bound there must change if entries are added or
     * removed.
     */
    private String[] shareTips = {"练的不错哦，秀一下成绩", "完成训练啦，秀一下", "燃烧卡路里啦，秀一下"};
    /**
     * Both flags become true only for shareable reports scoring 70 or more, and a share click
     * clears them.
     */
    private boolean showWechatGuideTip = false;
    private boolean showWechatGuide = false;
    /**
     * Set from an "isExperience" entry in the intent's data map. Any value other than "true" (case
     * ignored) yields false.
     */
    private boolean isExperience = false; // 是否是体验课程
    private ImageView ivExperienceRecommend;
    /**
     * The same literal is written by start(). It is matched with contains in initData but with
     * equals in onKeyDown.
     */
    private static final String EXERCISE_RECORD = "exercise_record";

    @Override
    public int getRootLayout() {
        return R.layout.activity_course_report;
    }


    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initTitleBar();
        // The title-bar back button posts ExitCourseReportEvent on every route, unlike the
        // hardware back key in onKeyDown.
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
                finish();
            }
        });

        tvTime = (TextView) findViewById(R.id.tv_course_result_time);
        rvMotion = (RecyclerView) findViewById(R.id.rv_course_result);
        ivCover = (ImageView) findViewById(R.id.iv_cover);
        cpScore = (MagicCirclePointView) findViewById(R.id.cp_course_result_score);
        fnvScore = (FlipNumberView) findViewById(R.id.fnv_course_result_score);
        fnvMotionCount = (FlipNumberView) findViewById(R.id.fnv_course_result_motion_count);
        fnvTime = (FlipNumberView) findViewById(R.id.fnv_course_result_duration);
        fnvKcal = (FlipNumberView) findViewById(R.id.fnv_course_result_kcal);

        tvCourseIndex = (TextView) findViewById(R.id.tv_course_result_course_index);
        tvCourseTarget = (TextView) findViewById(R.id.tv_course_result_course_target);
        tvWholeCourse = (TextView) findViewById(R.id.tv_course_result_whole_course);
        llCourseIndex = (LinearLayout) findViewById(R.id.ll_course_result_course_index);
        ivCourseBg = (ImageView) findViewById(R.id.iv_course_result_coursebg);

        tvShareTip = (TextView) findViewById(R.id.tv_tip_share_wechat);

        rvMotion.setLayoutManager(new LinearLayoutManager(this));

        scrollContainer = (NestedScrollView) findViewById(R.id.scroll_container);

        rlGuideWeChat = (RelativeLayout) findViewById(R.id.rl_guide_weChat);
        tvWechatTip = (TextView) findViewById(R.id.tv_wechat_tip);
        bcvConsumeSpeed = (HistogramView) findViewById(R.id.bcv_course_report_consume_speed);
        ivAbnormityBg = (ImageView) findViewById(R.id.iv_abnormity_bg);
        tvAbnormityText = (TextView) findViewById(R.id.tv_abnormity_text);
        ivExperienceRecommend = findViewById(R.id.iv_experience_recommend);

        // Sizes both background images once, before any report arrives.
        setImageBgSize();
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();
        titleBarView.setCenterTextColor(Color.WHITE);
        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.black_111111));
        // Retry simply reruns initData, which removes the failure fragment again before it
        // requests.
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                initData();
            }
        });
        loadingHelper = new LoadingHelper();
    }

    @Override
    public void initData() {
        super.initData();
        // Offline means no request at all; the failure view is shown, and its refresh is the only
        // way to try again.
        if (!NetworkManager.isNetworkConnected(this)) {
            showFail();
            return;
        }
        // Clears a failure fragment left by an earlier attempt so a retry starts from the content
        // state.
        netFailComponent.remove(getSupportFragmentManager());
        LogHelper.i("CourseResultActivity", "initData");
        Map<String, String> filledParam;
        // The "data" extra is cast unchecked to a String map; when it is absent, only the common
        // fields are sent.
        filledParam = (Map<String, String>) getIntent().getSerializableExtra("data");
        // Common fields go in first, so an intent entry with the same key overrides them.
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        if (filledParam != null) {
            for (Map.Entry<String, String> entry : filledParam.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
                if (TextUtils.equals(entry.getKey(), "isExperience")) {
                    isExperience = Boolean.parseBoolean(entry.getValue());
                }
            }
        }
        route = getIntent().getStringExtra(KEY_ROUTE);
        canShare = getIntent().getBooleanExtra(KEY_CAN_SHARE, false);
        // A missing or empty route stops here, so no request is sent and the screen keeps its
        // initial state.
        if (TextUtils.isEmpty(route)) return;

        // Routes are tested with contains, in this order; "/course/accompany/complete" does not
        // contain "/course/complete", so the two completion branches cannot overlap.
        if (route.contains(DISCIPLINE_COURSE_COMPLETE)) {
            try {
                JSONObject object = new JSONObject();
                // Any isFinished value other than the exact string "true", including a missing
                // one, is tracked as not finished.
                object.put("isFinished", "true".equals(params.get("isFinished")) ? "完成" : "未完成");
                GIOManager.track("client_maincourse_complete", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only this branch and the exercise-record branch show the loading dialog; the
            // accompany and fallback branches request without it.
            loadingHelper.show(getSupportFragmentManager());
            BizRequest.getInstance().postCourseComplete(params, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    loadingHelper.dismiss();
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable e) {
                    loadingHelper.dismiss();
                    showFail();
                }
            });
        } else if (route.contains(ACCOMPANY_COURSE_COMPLETE)) {
            BizRequest.getInstance().postAccompanyCourseComplete(params, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable e) {
                    showFail();
                }
            });
        } else if (route.contains(EXERCISE_RECORD)) {
            // Defaults to 0 when the extra is missing and is sent as a string, for example 0
            // becomes "0".
            int reportId = getIntent().getIntExtra("courseReportId", 0);
            params.put("courseReportId", String.valueOf(reportId));
            loadingHelper.show(getSupportFragmentManager());
            BizRequest.getInstance().getExerciseReport(params, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    loadingHelper.dismiss();
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable e) {
                    loadingHelper.dismiss();
                    showFail();
                }
            });
        } else {
            // Any other non-empty route is treated as a motion completion.
            BizRequest.getInstance().postMotionComplete(params, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable e) {
                    showFail();
                }
            });
        }
    }

    /**
     * Fills every section from one report and derives the share and guide state that the title-bar
     * gradient builder reads at the end.
     */
    private void showContent(ReportModel model) {
        // An illegal model returns before the failure fragment is removed, so whatever was showing
        // stays on screen.
        if (ObjectHelper.isIllegal(model)) return;
        netFailComponent.remove(getSupportFragmentManager());
        scrollContainer.setVisibility(View.VISIBLE);
        // Kept for the share click listener, which may fire long after this call.
        mReportModel = model;
        // Hidden for experience courses or when there is no schedule name. Otherwise dateSeq is
        // shown one-based, so dateSeq 2 with dayAmount 7 reads "3" over "/7".
        if (model.isExperienceCourse || TextUtils.isEmpty(model.scheduleName)) {
            llCourseIndex.setVisibility(View.GONE);
        } else {
            llCourseIndex.setVisibility(View.VISIBLE);
            int numbers = model.dateSeq + 1;
            tvCourseIndex.setText(String.valueOf(numbers));
            tvCourseTarget.setText(String.format("训练计划·%s", model.scheduleName));
            tvWholeCourse.setText(String.format("/%d", model.dayAmount));
        }

        titleName = model.courseName;
        if (!TextUtils.isEmpty(titleName)) {
            titleBarView.setCenterText(titleName);
        }
        kcalBarData = model.calorieHistogram;
        tvTime.setText(DateHelper.getStringDateByTimestamp(model.ts, "yyyy-MM-dd HH:mm"));
        // Uses equals, so a route that only contains the discipline path still needs the intent
        // flag to share.
        if (route.equals(DISCIPLINE_COURSE_COMPLETE) || canShare) {
            canShare = true;
            titleBarView.setRightImage(R.drawable.ysln_titlebar_share);
            // After opening the share screen, the click resets the icon and hides the tip, so the
            // guide appears only until the first share.
            titleBarView.setOnRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转至分享页面
                    if (!ObjectHelper.isIllegal(mReportModel)) {
                        ShareCourseReportActivity.start(CourseResultActivity.this, mReportModel, kcalBarData);
                        titleBarView.setRightImage(R.drawable.ysln_titlebar_share);
                        tvShareTip.setVisibility(View.GONE);
                        showWechatGuide = false;
                        showWechatGuideTip = false;
                    }
                }
            });
            float score = model.courseScore;
            // Compared on the raw float: 69.2 shows as 70 on the flip counter but does not trigger
            // the guide.
            if (score >= 70) {
                showWechatGuide = true;
                showWechatGuideTip = true;
                titleBarView.setRightImage(R.drawable.icon_guide_share_wechat);
                int random = new Random().nextInt(3);
                tvShareTip.setText(shareTips[random]);
                tvShareTip.setVisibility(View.VISIBLE);
            } else {
                showWechatGuide = false;
                showWechatGuideTip = false;
            }
        } else {
            canShare = false;
        }
        // The circle gets the unrounded score while the counter gets the ceiling, for example 82.1
        // becomes 83.
        cpScore.setScore(model.courseScore);
        int score = (int) Math.ceil(model.courseScore);
        fnvScore.setTargetNumber(String.valueOf(score), "INT");
        // A null motion list counts as 0 motions.
        int motionCount = model.motionReportList == null ? 0 : model.motionReportList.size();
        fnvMotionCount.setTargetNumber(String.valueOf(motionCount), "INT");
        // The completion time is truncated to an int before it is shown in minute-second format.
        fnvTime.setTargetNumber(String.valueOf((int) model.courseCompleteTime), "MINUTE_SECOND");
        // Math.round on a float rounds half up, so 12.5 kcal shows as 13.
        int kcal = Math.round(model.caloriesConsumed);
        fnvKcal.setTargetNumber(String.valueOf(kcal), "INT");
        if (model.courseImg != null) {
            ImageManager.loadBlur(this, model.courseImg.url, ivCourseBg);
        }
        CourseResultAdapter adapter = new CourseResultAdapter(this, model.motionReportList);
        rvMotion.setAdapter(adapter);
        LeadModel lead = model.lead;
        // The guide banner needs both a lead object and non-empty lead text; otherwise it is
        // hidden.
        if (lead != null && !TextUtils.isEmpty(lead.leadContent)) {
            rlGuideWeChat.setVisibility(View.VISIBLE);
            tvWechatTip.setText(lead.leadContent);
            rlGuideWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExclusiveTeacherActivity.start(CourseResultActivity.this, 1);
                }
            });
        } else {
            rlGuideWeChat.setVisibility(View.GONE);
        }
        // The chart is drawn only when the JSON parses to at least 20 calorie points; with 19
        // points or none, the abnormity image and text replace it.
        if (!TextUtils.isEmpty(kcalBarData)) {
            HistogramView.CalorieHistogram calorieHistogram = GsonManager.fromJson(kcalBarData, HistogramView.CalorieHistogram.class);
            if (calorieHistogram.calories.size() >= 20) {
                ivAbnormityBg.setVisibility(View.GONE);
                tvAbnormityText.setVisibility(View.GONE);
                bcvConsumeSpeed.setVisibility(View.VISIBLE);
                bcvConsumeSpeed.show(calorieHistogram, (float) model.courseCompleteTime);
            } else {
                ivAbnormityBg.setVisibility(View.VISIBLE);
                tvAbnormityText.setVisibility(View.VISIBLE);
                bcvConsumeSpeed.setVisibility(View.GONE);
            }
        } else {
            ivAbnormityBg.setVisibility(View.VISIBLE);
            tvAbnormityText.setVisibility(View.VISIBLE);
            bcvConsumeSpeed.setVisibility(View.GONE);
        }

        // The recommendation image needs a recommended schedule, a discipline-complete route and
        // the experience flag from the intent, not the model's own isExperienceCourse.
        if (model.recommendSchedule != null && route.contains(DISCIPLINE_COURSE_COMPLETE) && isExperience) {
            ivExperienceRecommend.setVisibility(View.VISIBLE);
            ImageManager.load(this, CommonFactory.buildImageUrl(model.recommendSchedule.scheduleImage), ivExperienceRecommend);
            ivExperienceRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BizWebViewActivity.start(CourseResultActivity.this, model.recommendSchedule.h5Url);
                }
            });
        }


        //标题栏渐变显示隐藏
        ViewHelper.titleBarHideShow(new TitleBarView.GradientBuilder(this, scrollContainer, titleBarView)
                .setTitleText(titleName)
                .setIsShowName(true)
                .setIsShowShare(canShare && !showWechatGuide ? true : false)
                .setIsShowShareTip(showWechatGuideTip)
                .setShareTip(tvShareTip)
                .create());
    }

    /**
     * Gives both images the screen width and a height 1.6 times that width, for example 1080 px
     * wide becomes 1728 px tall.
     */
    private void setImageBgSize() {
        ViewGroup.LayoutParams layoutParams = ivCourseBg.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth(this);
        layoutParams.height = (int) Math.round(layoutParams.width * 1.6);
        ivCourseBg.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams layoutParams2 = ivCover.getLayoutParams();
        layoutParams2.width = ScreenUtils.getScreenWidth(this);
        layoutParams2.height = (int) Math.round(layoutParams.width * 1.6);
        ivCover.setLayoutParams(layoutParams2);
    }

    /**
     * Puts the failure fragment into its container and hides the report. It is called both when
     * offline and when any request fails.
     */
    private void showFail() {
        netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
        scrollContainer.setVisibility(View.GONE);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !EXERCISE_RECORD.equals(route)) {
            EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens a saved report by id through the exercise-record branch. No "data" map is passed, so
     * only common fields plus courseReportId are sent.
     */
    public static void start(Context context, int courseReportId, boolean canShare) {
        Intent intent = new Intent(context, CourseResultActivity.class);
        intent.putExtra("courseReportId", courseReportId);
        intent.putExtra(KEY_ROUTE, "exercise_record");
        intent.putExtra(KEY_CAN_SHARE, canShare);
        context.startActivity(intent);

    }

    /**
     * Tested with contains in initData but with equals for the share decision in showContent.
     */
    private static final String DISCIPLINE_COURSE_COMPLETE = "/course/complete";
    private static final String ACCOMPANY_COURSE_COMPLETE = "/course/accompany/complete";
    /**
     * Public extra keys that callers use for the route and the share permission.
     */
    public static final String KEY_ROUTE = "route";
    public static final String KEY_CAN_SHARE = "can_share";
}
