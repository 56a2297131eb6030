/*
 * Shows the fitness test report. Body data and motion results come in as JSON strings in the
 * intent. The body line is drawn at once from the local data, then both are posted to the server,
 * whose reply fills in the score, grading, evaluation and one row per motion. A failed post shows
 * a retry view that repeats the same post. Both the title bar back button and the hardware back
 * key go through exit, which posts an exit event before the page closes.
 */
package com.rennorel.android.biz.course.physical.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.model.PhysicalCompleteModel;
import com.rennorel.android.biz.course.model.PhysicalInfoModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Map;

/**
 * 体能测试报告：把身体数据（physical_info）和各动作的判定结果（motion_complete_info，JSON）
 * 提交到 course/physical/complete，显示总分、评级、评语和每项测试的 great / good / miss。
 */
public class YSTCReportActivity extends BaseActivity {
    private static final String TAG = "YSTCReportActivity";

    /**
     * Keys for the intent extras. All three are read as strings, including the user course id.
     */
    public static final String EXTRA_PHYSICAL_INFO = "physical_info";
    public static final String EXTRA_MOTION_COMPLETE_INFO = "motion_complete_info";
    public static final String EXTRA_USER_COURSE_ID = "user_course_id";

    private String physicalInfo;
    private String motionCompleteInfo;
    private String userCourseId;

    private TextView tvScore;
    private TextView tvGrading;
    private TextView tvEvaluation;
    private TextView tvBody;
    private LinearLayout llMotions;
    private NetFailComponent netFailComponent;
    private LoadingHelper loadingHelper;

    @Override
    public int getRootLayout() {
        return R.layout.activity_ystc_report;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        physicalInfo = getIntent().getStringExtra(EXTRA_PHYSICAL_INFO);
        motionCompleteInfo = getIntent().getStringExtra(EXTRA_MOTION_COMPLETE_INFO);
        userCourseId = getIntent().getStringExtra(EXTRA_USER_COURSE_ID);

        initTitleBar();
        if (titleBarView != null) {
            titleBarView.setCenterText(R.string.ystc_report_title);
            titleBarView.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    exit();
                }
            });
        }
        tvScore = findViewById(R.id.tv_ystc_report_score);
        tvGrading = findViewById(R.id.tv_ystc_report_grading);
        tvEvaluation = findViewById(R.id.tv_ystc_report_evaluation);
        tvBody = findViewById(R.id.tv_ystc_report_body);
        llMotions = findViewById(R.id.ll_ystc_report_motions);

        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                netFailComponent.remove(getSupportFragmentManager());
                postComplete();
            }
        });
        // 身体数据已交给本次报告
        org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(EventBusEvents.BodyDataCompleteEvent.class);
        GIOManager.track("client_physicaltest_report_sw");
    }

    @Override
    public void initData() {
        // The body line is drawn from the JSON passed in, before any request. If fromJson yields
        // null, showBody hides the line.
        showBody(GsonManager.fromJson(physicalInfo, PhysicalInfoModel.class));
        postComplete();
    }

    /**
     * One LoadingHelper is reused across retries, the same way the home page does it.
     */
    private void postComplete() {
        if (loadingHelper == null) {
            loadingHelper = new LoadingHelper();
        }
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Missing extras are sent as "0", an empty string and an empty JSON array, so all three
        // parameters are always present.
        params.put("userCourseId", userCourseId == null ? "0" : userCourseId);
        params.put("physicalInfo", physicalInfo == null ? "" : physicalInfo);
        params.put("motionCompleteInfo", motionCompleteInfo == null ? "[]" : motionCompleteInfo);
        BizRequest.getInstance().postPhysicalReportComplete(params, new RequestListener<BaseModel<PhysicalCompleteModel>>() {
            @Override
            public void onResponse(BaseModel<PhysicalCompleteModel> response) {
                if (isFinishing()) {
                    return;
                }
                loadingHelper.dismiss();
                // Any reply with non-null data counts as success, even one without motion results.
                if (response == null || response.isIllegal() || response.data == null) {
                    ToastManager.show(YSTCReportActivity.this, response == null ? getString(R.string.network_fail_toast_text) : response.getHint());
                    netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
                    return;
                }
                showReport(response.data);
            }

            @Override
            public void onFailure(Throwable e) {
                if (isFinishing()) {
                    return;
                }
                loadingHelper.dismiss();
                netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
            }
        });
    }

    /**
     * Height is passed to the format string as a whole number; weight and BMI are passed as
     * floats.
     */
    private void showBody(PhysicalInfoModel info) {
        if (info == null) {
            tvBody.setVisibility(View.GONE);
            return;
        }
        tvBody.setVisibility(View.VISIBLE);
        tvBody.setText(getString(R.string.ystc_report_body, (int) info.height, info.weight, info.bmi));
    }

    /**
     * Null grading and evaluation become empty text. Body data returned by the server replaces the
     * line built from the intent.
     */
    private void showReport(PhysicalCompleteModel model) {
        tvScore.setText(String.valueOf(model.totalScore));
        tvGrading.setText(TextUtils.isEmpty(model.grading) ? "" : model.grading);
        tvEvaluation.setText(TextUtils.isEmpty(model.evaluation) ? "" : model.evaluation);
        if (model.physicalInfo != null) {
            showBody(model.physicalInfo);
        }
        // Existing rows are removed first, so calling this again does not duplicate them.
        llMotions.removeAllViews();
        if (model.motionResultList == null) {
            return;
        }
        // Each non-null result becomes one text row with name, score and great, good and miss
        // counts. Null entries are skipped, and a null name shows as empty.
        for (PhysicalCompleteModel.MotionResult result : model.motionResultList) {
            if (result == null) {
                continue;
            }
            TextView tvMotion = new TextView(this);
            tvMotion.setTextSize(15);
            tvMotion.setTextColor(getResources().getColor(R.color.black_111111));
            // setTextSize(15) is in sp, while the padding of 12 is in raw pixels.
            tvMotion.setPadding(0, 12, 0, 12);
            tvMotion.setText(getString(R.string.ystc_report_motion, result.motionName == null ? "" : result.motionName,
                    result.score, result.greatCount, result.goodCount, result.missCount));
            llMotions.addView(tvMotion);
        }
    }

    /**
     * Both back paths end here, and the exit event is posted before finish.
     */
    private void exit() {
        EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key, so exit runs in place of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog still showing when the page closes.
        super.onDestroy();
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }
}
