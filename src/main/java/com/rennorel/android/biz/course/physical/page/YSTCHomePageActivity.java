/*
 * Runs the fitness test start page. On creation it reads the user course id from the intent,
 * pre-fills height and weight from the logged-in user, and requests the test detail. The start
 * button stays disabled until a usable detail arrives. A failed or rejected request shows a retry
 * view, and its refresh runs the same request again. On start, the typed height and weight are
 * checked, BMI is computed and posted as a sticky event, and only then is the detail's course
 * handed to CourseService.
 */
package com.rennorel.android.biz.course.physical.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.controller.course.CourseDetailController;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.PhysicalDetailModel;
import com.rennorel.android.biz.course.model.PhysicalInfoModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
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
 * 体能测试首页：测试说明，填写身高体重，开始测试（体测课交给 CourseService：演示、站位、
 * 按节拍判定 great / good / miss，最后进入体测报告）。
 */
public class YSTCHomePageActivity extends BaseActivity {
    private static final String TAG = "YSTCHomePageActivity";
    public static final String EXTRA_USER_COURSE_ID = "userCourseId";

    private int userCourseId;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvTips;
    private EditText etHeight;
    private EditText etWeight;
    private TextView tvStart;
    private PhysicalDetailModel detailModel;
    private NetFailComponent netFailComponent;
    private CourseDetailController courseDetailController;
    private LoadingHelper loadingHelper;

    /**
     * Puts the id into the intent and starts the page. When the context is not an Activity, such
     * as an application context, the new-task flag is added because Android needs it to start an
     * activity from outside an activity task.
     */
    public static void start(Context context, int userCourseId) {
        Intent intent = new Intent(context, YSTCHomePageActivity.class);
        intent.putExtra(EXTRA_USER_COURSE_ID, userCourseId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ystc_home_page;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        // A missing extra gives 0. startTest then keeps the userCourseId already in the returned
        // course model.
        userCourseId = getIntent().getIntExtra(EXTRA_USER_COURSE_ID, 0);
        initTitleBar();
        if (titleBarView != null) {
            titleBarView.setCenterText(R.string.ystc_home_title);
            titleBarView.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
        }
        tvTitle = findViewById(R.id.tv_ystc_title);
        tvDescription = findViewById(R.id.tv_ystc_description);
        tvTips = findViewById(R.id.tv_ystc_tips);
        etHeight = findViewById(R.id.et_ystc_height);
        etWeight = findViewById(R.id.et_ystc_weight);
        tvStart = findViewById(R.id.tv_ystc_start);

        // Height is filled in as a whole number, so 172.6 shows as "172", while weight keeps its
        // float text. A value of 0 or less counts as unknown and leaves the field empty.
        if (LoginController.getHeight() > 0) {
            etHeight.setText(String.valueOf((int) LoginController.getHeight()));
        }
        if (LoginController.getWeight() > 0) {
            etWeight.setText(String.valueOf(LoginController.getWeight()));
        }
        // The button stays disabled until showDetail runs, so taps normally cannot reach startTest
        // before detailModel is set.
        tvStart.setEnabled(false);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startTest();
            }
        });

        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        // Retry removes the failure view before requesting again, so a later failure does not
        // stack a second one.
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                netFailComponent.remove(getSupportFragmentManager());
                requestDetail();
            }
        });
        courseDetailController = new CourseDetailController();
        courseDetailController.onCreate(getSupportFragmentManager());
        GIOManager.track("client_physicaltest_home_sw");
    }

    @Override
    public void initData() {
        requestDetail();
    }

    /**
     * One LoadingHelper is reused across retries, so onDestroy can dismiss whichever dialog is
     * showing. The request sends the common fields plus userCourseId, under the same key name as
     * the intent extra.
     */
    private void requestDetail() {
        if (loadingHelper == null) {
            loadingHelper = new LoadingHelper();
        }
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(EXTRA_USER_COURSE_ID, String.valueOf(userCourseId));
        BizRequest.getInstance().fetchPhysicalCourseDetail(params, new RequestListener<BaseModel<PhysicalDetailModel>>() {
            @Override
            public void onResponse(BaseModel<PhysicalDetailModel> response) {
                // Nothing is shown on a closing activity, so no fragment is added to a finishing
                // page.
                if (isFinishing()) {
                    return;
                }
                loadingHelper.dismiss();
                // A reply without a course is treated as a failure because showDetail and
                // startTest both dereference detailModel.course. A null reply shows the generic
                // network message; otherwise the server's hint is shown.
                if (response == null || response.isIllegal() || response.data == null || response.data.course == null) {
                    ToastManager.show(YSTCHomePageActivity.this, response == null ? getString(R.string.network_fail_toast_text) : response.getHint());
                    netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
                    return;
                }
                detailModel = response.data;
                showDetail();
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

    private void showDetail() {
        // An empty title falls back to the course name.
        tvTitle.setText(TextUtils.isEmpty(detailModel.title) ? detailModel.course.courseName : detailModel.title);
        tvDescription.setText(detailModel.description == null ? "" : detailModel.description);
        // Tips are numbered from 1, one per line. ["Warm up", "Clear space"] becomes "1. Warm
        // up\n2. Clear space" once trim drops the last newline. Null tips give empty text.
        StringBuilder tips = new StringBuilder();
        if (detailModel.tips != null) {
            for (int i = 0; i < detailModel.tips.size(); i++) {
                tips.append(i + 1).append(". ").append(detailModel.tips.get(i)).append('\n');
            }
        }
        tvTips.setText(tips.toString().trim());
        tvStart.setEnabled(true);
    }

    /**
     * Empty or non-numeric input returns 0, which the range checks in startTest then reject.
     */
    private float parse(EditText editText) {
        try {
            return Float.parseFloat(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void startTest() {
        // Taps before the detail loads, and rapid repeat taps on the same button id, are ignored.
        if (detailModel == null || DisplayUtils.isFastDoubleClickNew(tvStart.getId())) {
            return;
        }
        float height = parse(etHeight);
        float weight = parse(etWeight);
        // Height must be 100 to 250 and weight 20 to 250, both ends inclusive. Failing either
        // shows a toast and nothing starts.
        if (height < 100 || height > 250) {
            ToastManager.show(this, getString(R.string.ystc_height_illegal));
            return;
        }
        if (weight < 20 || weight > 250) {
            ToastManager.show(this, getString(R.string.ystc_weight_illegal));
            return;
        }
        PhysicalInfoModel infoModel = new PhysicalInfoModel();
        infoModel.height = height;
        infoModel.weight = weight;
        // BMI is weight over height in metres squared, rounded to one decimal. For 170 and 65: 65
        // / 2.89 = 22.49, times 10 is 224.9, which rounds to 225, giving 22.5.
        float meter = height / 100f;
        infoModel.bmi = Math.round(weight / (meter * meter) * 10) / 10f;
        // 训练数据记录在课程加载时收到这份身体数据
        EventBusEvents.BodyDataCompleteEvent event = new EventBusEvents.BodyDataCompleteEvent();
        event.infoModel = infoModel;
        // The event is posted sticky, so a subscriber that registers later still receives it.
        // YSTCReportActivity removes it when the report opens.
        EventBusManager.postSticky(event);

        // The course model from the reply is changed in place. A non-zero id from the intent
        // overrides the one the server sent.
        CourseModel course = detailModel.course;
        if (userCourseId != 0) {
            course.userCourseId = userCourseId;
        }
        GIOManager.track("client_physicaltest_start_ck");
        CourseService.getInstance().startCourseWithModel(course);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the course controller and closes any loading dialog still on screen.
        super.onDestroy();
        if (courseDetailController != null) {
            courseDetailController.onDestroy();
        }
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }
}
