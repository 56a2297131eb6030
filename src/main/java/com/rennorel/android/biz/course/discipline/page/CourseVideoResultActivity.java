/*
 * Shows a workout report screen. It copies request parameters from the launching intent and picks
 * one of four report requests by matching the route extra. The returned report fills flip
 * counters, a motion list and optional promotional blocks. initData relies on netFailComponent,
 * loadingHelper and the views assigned in initView, so it must run after initView. Every request
 * callback ends in showContent on success or showFail on failure, and the retry fragment added by
 * showFail calls initData again. The route and isExperience fields written in initData are read
 * later by showContent and onKeyDown.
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
import com.rennorel.android.biz.course.discipline.adapter.CourseResultVideoDisciplineAdapter;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.course.view.FlipNumberView;
import com.rennorel.android.biz.growth.activity.ExclusiveTeacherActivity;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.TitleBarView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * description: 看视频的report结果页面
 */
public class CourseVideoResultActivity extends BaseActivity {
    private static final String TAG = CourseVideoResultActivity.class.getSimpleName();

    /**
     * Intent extra key for the route string. initData matches it by substring against the three
     * path constants below, testing discipline, then accompany, then exercise record.
     */
    public static final String KEY_ROUTE = "route";
    //请求接口使用的字段
    private static final String ACCOMPANY_COURSE_COMPLETE = "/course/accompany/complete";
    private static final String DISCIPLINE_COURSE_COMPLETE = "/course/complete";
    /**
     * Route value set by start(). onKeyDown compares it by exact equality, while initData uses
     * contains.
     */
    private static final String EXERCISE_RECORD = "exercise_record";

    private RecyclerView rvMotion;
    private ImageView ivCover;         //中间的大图标
    private FlipNumberView fnvMotionCount;  //完成几个动作
    private FlipNumberView fnvTime;    //完成时长
    private FlipNumberView fnvKcal;    //消耗卡路里
    private TextView tvCourseName;          //课程名称
    private TextView tvFinishCourseName;

    private TextView tvTime;

    private ImageView ivCourseBg;

    private NestedScrollView scrollContainer;
    private NetFailComponent netFailComponent;
    private LoadingHelper loadingHelper;

    //微信公众号
    private RelativeLayout rlGuideWeChat;
    private TextView tvWechatTip;


    /**
     * Holds the last report accepted by showContent.
     */
    private ReportModel mReportModel;

    private ImageView ivExperienceRecommend;

    /**
     * initData overwrites this with the intent extra, which may be null. onKeyDown calls
     * EXERCISE_RECORD.equals(route), so a null route there does not throw.
     */
    private String route = "";
    /**
     * Set only when the "data" map has an "isExperience" key, and true only for a case-insensitive
     * "true". Otherwise it keeps its earlier value.
     */
    private boolean isExperience = false;

    @Override
    public int getRootLayout() {
        return R.layout.activity_course_video_discipline_report;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        // The title bar back button always posts the exit event before finishing. The hardware
        // back key in onKeyDown skips the event for the exercise-record route.
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
                finish();
            }
        });

        tvTime = findViewById(R.id.tv_course_result_time);
        rvMotion = findViewById(R.id.rv_course_result_motions);
        ivCover = findViewById(R.id.iv_cover);
        fnvMotionCount = findViewById(R.id.fnv_course_result_motion_count);
        fnvTime = findViewById(R.id.fnv_course_result_duration);
        fnvKcal = findViewById(R.id.fnv_course_result_kcal);
        tvCourseName = findViewById(R.id.tv_course_result_name);
        tvFinishCourseName = findViewById(R.id.tv_finish_course_name);
        ivCourseBg = findViewById(R.id.iv_course_result_coursebg);

        // Vertical list of the report's motions.
        rvMotion.setLayoutManager(new LinearLayoutManager(this));

        scrollContainer = findViewById(R.id.scroll_container);
        //微信群
        rlGuideWeChat = findViewById(R.id.rl_guide_weChat);
        tvWechatTip = findViewById(R.id.tv_wechat_tip);
        ivExperienceRecommend = findViewById(R.id.iv_experience_recommend);
        // Must follow the lookups of ivCourseBg and ivCover, which it resizes.
        setImageBgSize();

        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();
        titleBarView.setCenterTextColor(Color.WHITE);
        // 设置titleBar随scrollview滑动变化
        TitleBarView.GradientBuilder builder = new TitleBarView.GradientBuilder(this, scrollContainer, titleBarView);
        builder.setTitleText(getString(R.string.course_video_discipline_report_title)).setIsShowName(true);
        ViewHelper.titleBarHideShow(builder.create());

        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.black_111111));
        // Retry re-runs all of initData, so the intent is re-read and the request is sent again.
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
        // When offline, the failure view is shown and no request is made; the retry listener
        // brings the flow back here.
        if (!NetworkManager.isNetworkConnected(this)) {
            showFail();
            return;
        }
        // Removes a failure fragment left by an earlier attempt before a new request starts.
        netFailComponent.remove(getSupportFragmentManager());
        AliLogManager.loge(TAG,"initData");

        // Expects a serializable String-to-String map under "data". Its entries are put after the
        // common fields, so a key present in both takes the intent's value.
        Map<String, String> input = (Map<String, String>) getIntent().getSerializableExtra("data");
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        if (input != null) {
            for (Map.Entry<String, String> entry : input.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
                if (entry.getKey().equals("isExperience")) {
                    isExperience = Boolean.parseBoolean(entry.getValue());
                }
            }
        }

        // Without a route no request is sent, and the screen keeps its initial layout.
        route = getIntent().getStringExtra(KEY_ROUTE);
        if (TextUtils.isEmpty(route)) {
            return;
        }

        // A substring match, so any route string containing "/course/complete" takes this branch.
        if (route.contains(DISCIPLINE_COURSE_COMPLETE)) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Only an isFinished parameter equal to "true" gives the first label. A missing or
                // any other value gives the second.
                jsonObject.put("isFinished", "true".equals(params.get("isFinished")) ? "完成" : "未完成");
                GIOManager.track("client_maincourse_complete", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only this branch and the exercise-record branch show the loading dialog; the other
            // two request without it.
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
            // Defaults to 0 when the extra is absent, and is sent as a string, e.g. 42 becomes
            // "42".
            int courseReportId = getIntent().getIntExtra("courseReportId", 0);
            params.put("courseReportId", String.valueOf(courseReportId));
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
            // Fallback for any non-empty route that matches none of the three constants.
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

    private void showContent(final ReportModel data) {
        // When ObjectHelper.isIllegal rejects the data, nothing changes. The loading dialog is
        // already dismissed, but neither the content nor the failure view is shown.
        if (ObjectHelper.isIllegal(data)) return;
        netFailComponent.remove(getSupportFragmentManager());
        // Reverses the GONE set by a previous showFail.
        scrollContainer.setVisibility(View.VISIBLE);
        mReportModel = data;
        //设置title 文本
        titleBarView.setCenterText(getString(R.string.course_video_discipline_report_title));
        tvCourseName.setText(data.courseName);
        tvFinishCourseName.setText(data.courseName);
        //时间处理
        tvTime.setText(DateHelper.getStringDateByTimestamp(data.ts, "yyyy-MM-dd HH:mm"));
        //完成动作个数
        int motionCount = data.motionReportList == null ? 0 : data.motionReportList.size();
        fnvMotionCount.setTargetNumber(String.valueOf(motionCount), "INT");
        //时长
        fnvTime.setTargetNumber(String.valueOf((int) (data.courseCompleteTime)), "MINUTE_SECOND");
        //卡路里
        int kcal = Math.round(data.caloriesConsumed);
        fnvKcal.setTargetNumber(String.valueOf(kcal), "INT");
        //设置背景图
        if (data.courseImg != null) {
            ImageManager.loadBlur(this, data.courseImg.url, ivCourseBg);
        }

        // The adapter receives the same list, which may be null.
        CourseResultVideoDisciplineAdapter mAdapter = new CourseResultVideoDisciplineAdapter(this, data.motionReportList);
        rvMotion.setAdapter(mAdapter);
        //显示和隐藏微信公众号
        LeadModel lead = data.lead;
        // The guide block appears only when lead text is non-empty; otherwise it is hidden.
        if ((lead != null) && !TextUtils.isEmpty(lead.leadContent)) {
            rlGuideWeChat.setVisibility(View.VISIBLE);
            tvWechatTip.setText(lead.leadContent);
            rlGuideWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExclusiveTeacherActivity.start(CourseVideoResultActivity.this, 1);
                }
            });
        } else {
            rlGuideWeChat.setVisibility(View.GONE);
        }

        // 加载入门课推荐
        if (data.recommendSchedule != null && route.contains(DISCIPLINE_COURSE_COMPLETE) && isExperience) {
            ivExperienceRecommend.setVisibility(View.VISIBLE);
            ImageManager.load(this, CommonFactory.buildImageUrl(data.recommendSchedule.scheduleImage), ivExperienceRecommend);
            ivExperienceRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转web
                    BizWebViewActivity.start(CourseVideoResultActivity.this, data.recommendSchedule.h5Url);
                }
            });
        }
    }

    /**
     * 设置背景图的宽高
     */
    private void setImageBgSize() {
        //设置背景宽高为屏幕宽
        ViewGroup.LayoutParams params = ivCourseBg.getLayoutParams();
        // Both images become squares with a side equal to the screen width, e.g. 1080 by 1080 on a
        // 1080-pixel-wide screen.
        int screenWidth = (ScreenUtils.getScreenWidth(this));
        params.width = screenWidth;
        params.height = screenWidth;
        ivCourseBg.setLayoutParams(params);

        params = ivCover.getLayoutParams();
        params.width = screenWidth;
        params.height = screenWidth;
        ivCover.setLayoutParams(params);
    }

    /**
     * 显示网络异常UI
     */
    private void showFail() {
        // Puts the retry fragment into the rl_net_refresh container and hides the report content.
        netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
        scrollContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        // Only delegates to the base class.
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Posts the exit event for every route except exactly EXERCISE_RECORD. It still returns
        // the superclass result, so default back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && !EXERCISE_RECORD.equals(route)) {
            EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the screen in exercise-record mode. No "data" extra is passed, so the request carries
     * only the common fields plus courseReportId.
     */
    public static void start(Context context, int courseReportId) {
        Intent intent = new Intent(context, CourseVideoResultActivity.class);
        intent.putExtra("courseReportId", courseReportId);
        intent.putExtra(KEY_ROUTE, EXERCISE_RECORD);
        context.startActivity(intent);
    }

}
