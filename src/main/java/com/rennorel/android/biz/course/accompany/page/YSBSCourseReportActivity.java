/*
 * Shows the end-of-course report on the large screen. initView binds the views, builds a
 * network-failure component whose refresh reruns initData, and positions the chart and score
 * circle by screen type. initData, when online, merges the intent's "data" map into the common
 * request fields and posts them to either the accompany-complete or the motion-complete endpoint,
 * chosen by the "route" extra. A successful response goes to showContent, which fills the texts,
 * score views and calorie chart, while a failure or no network adds the failure fragment. Back,
 * from the button or the key, opens the exit alert instead of closing the page directly.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.course.view.BarChartView;
import com.rennorel.android.biz.course.view.FlipNumberView;
import com.rennorel.android.biz.course.view.MagicCirclePointView;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.Map;

/**
 * 课程报告页
 * 大屏报告页
 */

public class YSBSCourseReportActivity extends YSBSBaseActivity {

    private ImageView ivBack;

    private TextView tvMotionCount;

    private TextView tvDuration;

    private TextView tvKcal;

    private TextView tvCourseTarget;

    private FlipNumberView fnvScore;

    private MagicCirclePointView mcpvScore;

    private BarChartView bcvConsumeSpeed;

    private TextView tvCourseName;

    private ImageView ivCourseBg;

    private RelativeLayout circlePointContainer;

    /**
     * Failure fragment holder; showFail adds it into rl_net_refresh, and each online initData run
     * removes it before requesting.
     */
    private NetFailComponent netFailComponent;

    /**
     * JSON of the calorie histogram taken from the intent's "data" extra; it stays null when that
     * extra is absent, which skips the bar chart in showContent.
     */
    private String kcalBarData;

    private static final String ACCOMPANY_COURSE_COMPLETE = "course/accompany/complete";

    /**
     * Intent extra key whose value selects the completion endpoint in initData.
     */
    public static final String KEY_ROUTE = "route";

    @Override
    public int getRootLayout() {
        return R.layout.activity_course_page_big_screen_report;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ivBack = findViewById(R.id.iv_ysbs_course_report_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YSBSExitCourseAlert.show(YSBSCourseReportActivity.this, YSBSExitCourseAlert.ENTRANCE_FROM_BS_COURSE_REPORT);
            }
        });

        tvMotionCount = findViewById(R.id.tv_ysbs_course_report_motion_count);

        tvDuration = findViewById(R.id.tv_ysbs_course_report_duration);

        tvKcal = findViewById(R.id.tv_ysbs_course_report_kcal);

        tvCourseTarget = findViewById(R.id.tv_ysbs_course_report_target);

        fnvScore = findViewById(R.id.fnv_ysbs_course_report_score);

        mcpvScore = findViewById(R.id.mcpv_ysbs_course_report_score);

        bcvConsumeSpeed = findViewById(R.id.bcv_ysbs_course_report_consume_speed);

        tvCourseName = findViewById(R.id.tv_ysbs_course_report_course_name);

        ivCourseBg = findViewById(R.id.iv_ysbs_course_report_bg);

        circlePointContainer = findViewById(R.id.rl_ysbs_course_report_score);

        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.black_111111));
        // Retry reruns the whole of initData, including the network check and the request.
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                initData();
            }
        });

        // Runs only after every view is bound, because it sets layout params on bcvConsumeSpeed
        // and circlePointContainer.
        setViewLocation();
    }

    private void showFail() {
        // Request callbacks can arrive after the page has closed, and adding a fragment is skipped
        // then.
        if (isDestroyed() || isFinishing()) return;
        netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
    }

    @Override
    public void initData() {
        super.initData();
        if (!NetworkManager.isNetworkConnected(this)) {
            showFail();
            return;
        }
        // Clears a failure view left by an earlier attempt before the retry.
        netFailComponent.remove(getSupportFragmentManager());

        Map<String, String> extra = (Map<String, String>) getIntent().getSerializableExtra("data");
        Map<String, String> paramMap = BizCommonFieldMap.buildCommonFieldMap();
        if (extra != null) {
            // Extra entries are put after the common fields, so a key present in both keeps the
            // extra's value.
            for (Map.Entry<String, String> tempMap : extra.entrySet()) {
                paramMap.put(tempMap.getKey(), tempMap.getValue());
            }
            kcalBarData = extra.get("calorieHistogram");
        }

        String route = getIntent().getStringExtra(KEY_ROUTE);
        // Any route containing the accompany path posts to the accompany endpoint; a null or any
        // other route uses the motion-complete endpoint.
        if (route != null && route.contains(ACCOMPANY_COURSE_COMPLETE)) {
            BizRequest.getInstance().postAccompanyCourseComplete(paramMap, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    showFail();
                }
            });
        } else {
            BizRequest.getInstance().postMotionComplete(paramMap, new RequestListener<BaseModel<ReportModel>>() {
                @Override
                public void onResponse(BaseModel<ReportModel> response) {
                    showContent(response.data);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    showFail();
                }
            });
        }
    }

    private void showContent(ReportModel reportModel) {
        // When ObjectHelper.isIllegal flags the model, nothing is filled and no failure view is
        // shown.
        if (ObjectHelper.isIllegal(reportModel)) return;

        tvCourseName.setText(reportModel.courseName);

        // The target line is hidden but keeps its space for experience courses or when
        // scheduleName is empty.
        if (reportModel.isExperienceCourse || TextUtils.isEmpty(reportModel.scheduleName)) {
            tvCourseTarget.setVisibility(View.INVISIBLE);
        } else {
            tvCourseTarget.setVisibility(View.VISIBLE);
            // dateSeq is shown one-based, so dateSeq 2 with dayAmount 7 reads "(3/7)" after the
            // name.
            int currentDate = reportModel.dateSeq + 1;

            // scheduleName is kept out of the format string, so a '%' in it is shown as text.
            tvCourseTarget.setText(reportModel.scheduleName + String.format("(%d/%d)", currentDate, reportModel.dayAmount));
        }

        mcpvScore.setScore(reportModel.courseScore);
        // The circle gets the raw score while the flip view gets it rounded up, so 87.2 shows as
        // 88.
        String score = String.valueOf((int) Math.ceil(reportModel.courseScore));
        fnvScore.setTargetNumber(score, "INT");

        // A null motion list counts as zero groups.
        int motionCount = reportModel.motionReportList == null ? 0 : reportModel.motionReportList.size();
        String motionCountInfo = String.format("%d" + "组动作", motionCount);
        tvMotionCount.setText(motionCountInfo);

        // courseCompleteTime is divided by 60 and rounded up, so 125 gives 3 and 120 gives 2.
        int duration = (int) Math.ceil(reportModel.courseCompleteTime / 60d);
        tvDuration.setText(duration + "分钟");

        // Calories come from KcalCalculateManager rather than the response and are rounded to the
        // nearest whole number, so 12.5 shows 13.
        int totalKcal = (int) Math.round(KcalCalculateManager.getInstance().getTotalKcal());
        String kcalInfo = String.format("%d" + "千卡", totalKcal);
        tvKcal.setText(kcalInfo);

        // Without histogram JSON the chart is left untouched; otherwise it gets the parsed data,
        // the completion time truncated to int, and the manager's training duration.
        if (!TextUtils.isEmpty(kcalBarData)) {
            BarChartView.CalorieHistogram histogram =  GsonManager.fromJson(kcalBarData, BarChartView.CalorieHistogram.class);
            bcvConsumeSpeed.show(histogram, (int) reportModel.courseCompleteTime, KcalCalculateManager.getInstance().getTrainingDuration());
        }
    }

    @Override
    public void release() {
        super.release();

        // Finishes this page once the base release has run; the exit alert calls release when the
        // user chooses to exit.
        YSBSCourseReportActivity.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the same exit alert as the back button and does not pass the key on to super,
        // so the default back handling is not started here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            YSBSExitCourseAlert.show(YSBSCourseReportActivity.this, YSBSExitCourseAlert.ENTRANCE_FROM_BS_COURSE_REPORT);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void setViewLocation() {
        boolean isAllScreen = ScreenUtils.isAllScreenDevice(this);
        // Full-screen devices get wider margins: the score container's start margin is 59dp and
        // the chart's end margin 40dp, against 39dp and 27dp otherwise.
        int startMarginDP = isAllScreen ? 59 : 39;
        int startMarginBottom = DisplayUtils.dp2px(this, 40f);
        int startMarginSide = DisplayUtils.dp2px(this, (!isAllScreen) ? 27f : 40f);
        int startMarginStart = DisplayUtils.dp2px(this, startMarginDP);
        int startMarginTop = DisplayUtils.dp2px(this, 60f);

        // The chart is anchored to the bottom-end corner, 40dp above the bottom edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.setMarginEnd(startMarginSide);
        layoutParams.bottomMargin = startMarginBottom;
        bcvConsumeSpeed.setLayoutParams(layoutParams);

        // The score circle container is anchored to the bottom-start corner and raised 60dp from
        // the bottom by startMarginTop.
        RelativeLayout.LayoutParams circlePointParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        circlePointParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        circlePointParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        circlePointParams.setMarginStart(startMarginStart);
        circlePointParams.bottomMargin = startMarginTop;
        circlePointContainer.setLayoutParams(circlePointParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BizRecordManager.clearTempFolder();//清除临时文件夹
    }
}
