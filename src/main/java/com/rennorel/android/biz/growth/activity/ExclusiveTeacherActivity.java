/*
 * Screen for the user's dedicated coach. initView binds the views, wires the bind button and
 * clears the red-dot preference. initData then requests the coach data for the launch source, and
 * showContent fills the views from the stored coachPlusModel. The bound flag decides between
 * showing the QR image and showing the bind button. Binding posts the coach id and, on success,
 * re-runs the same fetch, so the page is redrawn from the server's new state rather than patched
 * locally. Failures are only logged or just dismiss the loading dialog, leaving the page as it
 * was.
 */
package com.rennorel.android.biz.growth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.growth.model.CoachPlusModel;
import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.task.view.ExperienceCourseAdapter;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 专属教练页：教练信息、加教练微信的二维码、教练为用户准备的课程 / 计划 / 问卷卡片；
 * 还没有专属教练时可以绑定推荐的教练。打开即视为看过，清掉"专属教练"入口的红点。
 */
public class ExclusiveTeacherActivity extends BaseActivity {

    private static final String TAG = ExclusiveTeacherActivity.class.getSimpleName();
    /**
     * Intent extra key; its value is also sent as the "source" request parameter.
     */
    private static final String KEY_SOURCE = "source";

    /**
     * 0：训练档案，1：日历 / 课程报告里的引导
     */
    private int source;
    private ImageView ivAvatar;
    private ImageView ivQrCode;
    private TextView tvName;
    private TextView tvDesc;
    private TextView tvIntroduction;
    private TextView tvServiceTip;
    private TextView tvBind;
    private RecyclerView rvCourse;
    /**
     * Last accepted response data. It stays null until the first valid response, and until then
     * showContent and bindCoach do nothing.
     */
    private CoachPlusModel coachPlusModel;
    private final LoadingHelper loadingHelper = new LoadingHelper();

    public static void start(Context context, int source) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ExclusiveTeacherActivity.class);
        intent.putExtra(KEY_SOURCE, source);
        // Starting an activity from a non-activity context requires NEW_TASK, e.g. when only the
        // application context is at hand.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_exclusive_teacher;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("专属教练");
        // A launch without the extra is treated as source 0.
        source = getIntent().getIntExtra(KEY_SOURCE, 0);

        ivAvatar = findViewById(R.id.iv_exclusive_teacher_avatar);
        ivQrCode = findViewById(R.id.iv_exclusive_teacher_qr);
        tvName = findViewById(R.id.tv_exclusive_teacher_name);
        tvDesc = findViewById(R.id.tv_exclusive_teacher_desc);
        tvIntroduction = findViewById(R.id.tv_exclusive_teacher_introduction);
        tvServiceTip = findViewById(R.id.tv_exclusive_teacher_service_tip);
        tvBind = findViewById(R.id.tv_exclusive_teacher_bind);
        rvCourse = findViewById(R.id.rv_exclusive_teacher_course);
        rvCourse.setLayoutManager(new LinearLayoutManager(this));
        rvCourse.setNestedScrollingEnabled(false);

        tvBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a quick second tap, so one tap cannot send two bind requests.
                if (DisplayUtils.isFastDoubleClickNew(tvBind.getId())) {
                    return;
                }
                bindCoach();
            }
        });

        // The red-dot flag is cleared on every open, whether or not the coach data loads.
        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", false);
    }

    @Override
    public void initData() {
        super.initData();
        fetchData();
    }

    private void fetchData() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("source", String.valueOf(source));
        BizRequest.getInstance().getCoachPlus(params, new RequestListener<BaseModel<CoachPlusModel>>() {
            @Override
            public void onResponse(BaseModel<CoachPlusModel> response) {
                // An invalid response leaves the previous model and views unchanged and shows no
                // error.
                if (response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                coachPlusModel = response.data;
                showContent();
            }

            @Override
            public void onFailure(Throwable throwable) {
                AliLogManager.loge(TAG, "getCoachPlus onFailure " + throwable);
            }
        });
    }

    @Override
    public void showContent() {
        if (coachPlusModel == null) {
            return;
        }
        // With no coach, the name, avatar and QR views keep their layout defaults and the bind
        // button is hidden below.
        CoachPlusSubModel coach = coachPlusModel.coach;
        if (coach != null) {
            tvName.setText(coach.coachName);
            tvDesc.setText(coach.coachDesc);
            tvIntroduction.setText(coach.coachIntroduction);
            ImageManager.load(this, CommonFactory.buildImageUrl(coach.portraitImage), ivAvatar, R.drawable.avatar_male);
            // The QR image is shown only to a bound user, and only when the model carries one.
            if (coachPlusModel.bound && coach.qrImage != null) {
                ivQrCode.setVisibility(View.VISIBLE);
                ImageManager.load(this, CommonFactory.buildImageUrl(coach.qrImage), ivQrCode);
            } else {
                ivQrCode.setVisibility(View.GONE);
            }
            if (coachPlusModel.bound) {
                // Passes the bound coach's name to LoginController.
                LoginController.setVipCoachName(coach.coachName);
            }
        }
        // The bind button appears only when the user is unbound and there is a coach to bind to.
        tvBind.setVisibility(!coachPlusModel.bound && coach != null ? View.VISIBLE : View.GONE);
        tvServiceTip.setVisibility(TextUtils.isEmpty(coachPlusModel.serviceTip) ? View.GONE : View.VISIBLE);
        // The text is set even when the tip is hidden.
        tvServiceTip.setText(coachPlusModel.serviceTip);
        // Each call installs a fresh adapter; a null list keeps whatever adapter was set before.
        if (coachPlusModel.courseList != null) {
            rvCourse.setAdapter(new ExperienceCourseAdapter(this, coachPlusModel.courseList,
                    ExperienceCourseAdapter.SOURCE_FROM_EXCLUSIVE_TEACHER_ACTIVITY));
        }
    }

    private void bindCoach() {
        // Nothing to bind until a coach has been loaded.
        if (coachPlusModel == null || coachPlusModel.coach == null) {
            return;
        }
        // The loading dialog is dismissed in both callbacks, so it never stays up after the
        // request finishes.
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("coachId", String.valueOf(coachPlusModel.coach.coachId));
        BizRequest.getInstance().bindCoachPlus(params, new RequestListener<BaseModel<JsonObject>>() {
            @Override
            public void onResponse(BaseModel<JsonObject> response) {
                loadingHelper.dismiss();
                // An invalid bind response dismisses the dialog but neither refetches nor shows a
                // message.
                if (!response.isIllegal()) {
                    // Refetching reloads the bound flag, so the QR image replaces the bind button
                    // once the server reports the binding.
                    fetchData();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadingHelper.dismiss();
            }
        });
    }
}
