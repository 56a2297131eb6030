/*
 * Loads a course's detail, then its motion list, and starts training when the user taps start.
 * initView reads the ids from the Intent and wires the start button and the failure page; initData
 * sends the detail request, whose success renders the header and chains the motion-list request. A
 * failed detail request hides the loader and shows the NetFailComponent, whose refresh removes it
 * and requests again. The start tap copies the user course id, date sequence, schedule id and
 * experience flag onto the model and hands the model to CourseService.
 */
package com.rennorel.android.biz.course.discipline.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.controller.course.CourseDetailController;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.adapter.MotionListAdapter;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 教学课详情（ARouter /app/CourseDetailActivity，int 参数 courseId）：课程信息与动作列表，
 * 点开始训练交给 CourseService（权限、资源下载及下载进度弹窗、之后的训练场景）。
 * 未解锁的课程不能开始。
 */
public class CourseDetailActivity extends BaseActivity {
    private static final String TAG = "CourseDetailActivity";

    /**
     * These keys are also the request parameter names in buildParams.
     */
    public static final String EXTRA_COURSE_ID = "courseId";
    public static final String EXTRA_USER_COURSE_ID = "userCourseId";
    public static final String EXTRA_DATE_SEQ = "dateSeq";
    public static final String EXTRA_SCHEDULE_ID = "scheduleId";
    public static final String EXTRA_IS_EXPERIENCE = "isExperience";

    private int courseId;
    private int userCourseId;
    private int dateSeq;
    private int scheduleId;
    private boolean isExperience;

    private ImageView ivCover;
    private TextView tvName;
    private TextView tvInfo;
    private TextView tvDescription;
    private TextView tvStart;
    private RecyclerView rvMotion;
    private NetFailComponent netFailComponent;
    private CourseDetailController courseDetailController;
    private LoadingHelper loadingHelper;
    private CourseModel courseModel;
    private MotionListAdapter motionListAdapter;
    private final List<MotionModel> motionList = new ArrayList<>();

    /**
     * Schedule variant; no experience extra is put, so isExperience reads as false.
     */
    public static void start(Context context, int courseId, int userCourseId, int dateSeq, int scheduleId) {
        Intent intent = buildIntent(context, courseId, userCourseId, dateSeq);
        intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        context.startActivity(intent);
    }

    /**
     * @param isExperience 体验课
     */
    public static void start(Context context, int courseId, int userCourseId, int dateSeq, boolean isExperience) {
        Intent intent = buildIntent(context, courseId, userCourseId, dateSeq);
        intent.putExtra(EXTRA_IS_EXPERIENCE, isExperience);
        context.startActivity(intent);
    }

    private static Intent buildIntent(Context context, int courseId, int userCourseId, int dateSeq) {
        Intent intent = new Intent(context, CourseDetailActivity.class);
        intent.putExtra(EXTRA_COURSE_ID, courseId);
        intent.putExtra(EXTRA_USER_COURSE_ID, userCourseId);
        intent.putExtra(EXTRA_DATE_SEQ, dateSeq);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_course_detail;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Missing extras read as 0 or false, and all four ids are still sent with every request.
        courseId = intent.getIntExtra(EXTRA_COURSE_ID, 0);
        userCourseId = intent.getIntExtra(EXTRA_USER_COURSE_ID, 0);
        dateSeq = intent.getIntExtra(EXTRA_DATE_SEQ, 0);
        scheduleId = intent.getIntExtra(EXTRA_SCHEDULE_ID, 0);
        isExperience = intent.getBooleanExtra(EXTRA_IS_EXPERIENCE, false);

        initTitleBar();
        if (titleBarView != null) {
            titleBarView.setCenterText(R.string.course_detail_title);
            titleBarView.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
        }
        ivCover = findViewById(R.id.iv_course_detail_cover);
        tvName = findViewById(R.id.tv_course_detail_name);
        tvInfo = findViewById(R.id.tv_course_detail_info);
        tvDescription = findViewById(R.id.tv_course_detail_description);
        tvStart = findViewById(R.id.tv_course_detail_start);
        rvMotion = findViewById(R.id.rv_course_detail_motion);
        rvMotion.setLayoutManager(new LinearLayoutManager(this));
        // Disabled until showMotionList has run, so a tap normally finds a course model;
        // startCourse still checks for null.
        tvStart.setEnabled(false);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startCourse();
            }
        });

        netFailComponent = new NetFailComponent();
        // A white background, so the failure page hides the content beneath it.
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                // The failure page is removed before retrying; a new failure adds it again.
                netFailComponent.remove(getSupportFragmentManager());
                requestCourseDetail();
            }
        });

        // 资源下载时的进度弹窗
        courseDetailController = new CourseDetailController();
        // Takes the fragment manager at creation and is released in onDestroy.
        courseDetailController.onCreate(getSupportFragmentManager());
        GIOManager.track("client_coursedetail_sw");
    }

    @Override
    public void initData() {
        requestCourseDetail();
    }

    private Map<String, String> buildParams() {
        // Common fields first, then the four ids as strings: courseId 12 becomes "12".
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(EXTRA_COURSE_ID, String.valueOf(courseId));
        params.put(EXTRA_USER_COURSE_ID, String.valueOf(userCourseId));
        params.put(EXTRA_DATE_SEQ, String.valueOf(dateSeq));
        params.put(EXTRA_SCHEDULE_ID, String.valueOf(scheduleId));
        return params;
    }

    private void requestCourseDetail() {
        // The loader stays up across both requests; the motion-list callback hides it.
        showLoading();
        BizRequest.getInstance().fetchCourseDetail(buildParams(), new RequestListener<BaseModel<CourseModel>>() {
            @Override
            public void onResponse(BaseModel<CourseModel> response) {
                // Callbacks that arrive after finish are dropped, so a closing activity's views
                // and fragments are not touched.
                if (isFinishing()) {
                    return;
                }
                if (response == null || response.isIllegal() || response.data == null) {
                    hideLoading();
                    // A null response shows the generic network failure text; an illegal response,
                    // or one without data, shows the server hint.
                    ToastManager.show(CourseDetailActivity.this, response == null ? getString(R.string.network_fail_toast_text) : response.getHint());
                    netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
                    return;
                }
                courseModel = response.data;
                showCourse();
                // The motion list is requested only after a good detail, so courseModel is set
                // when its callbacks run.
                requestMotionList();
            }

            @Override
            public void onFailure(Throwable e) {
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                LogHelper.e(TAG, "fetchCourseDetail " + e);
                netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
            }
        });
    }

    /**
     * 动作列表（含示范视频），训练按此顺序进行
     */
    private void requestMotionList() {
        BizRequest.getInstance().fetchMotionList(buildParams(), new RequestListener<BaseModel<List<MotionModel>>>() {
            @Override
            public void onResponse(BaseModel<List<MotionModel>> response) {
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                // The fetched list replaces the detail's own list only when it is non-empty;
                // otherwise the detail's list is kept.
                if (response != null && !response.isIllegal() && response.data != null && !response.data.isEmpty()) {
                    courseModel.motionList = response.data;
                }
                showMotionList();
            }

            @Override
            public void onFailure(Throwable e) {
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                // 详情里已有动作列表时照常显示
                showMotionList();
            }
        });
    }

    private void showCourse() {
        // The cover loads only when the image has a URL; otherwise the layout's default stays.
        if (courseModel.image != null && !TextUtils.isEmpty(courseModel.image.url)) {
            ImageManager.load(this, courseModel.image.url, ivCover);
        }
        tvName.setText(courseModel.courseName);
        tvInfo.setText(getString(R.string.course_detail_info,
                CommonFactory.getDifficultyString(courseModel.difficulty),
                Math.max(1, Math.round(courseModel.courseDuration / 60f)),
                (int) Math.round(courseModel.consumedCalories)));
        tvDescription.setText(courseModel.description == null ? "" : courseModel.description);
    }

    private void showMotionList() {
        // Cleared and refilled in place; later calls refresh the existing adapter with
        // notifyDataSetChanged instead of creating a new one.
        motionList.clear();
        if (!ObjectHelper.isIllegal(courseModel.motionList)) {
            for (MotionModel model : courseModel.motionList) {
                // Null entries and motions with showInCourse false are left out of the displayed
                // list but remain in courseModel.motionList.
                if (model != null && model.showInCourse) {
                    motionList.add(model);
                }
            }
        }
        if (motionListAdapter == null) {
            motionListAdapter = new MotionListAdapter(this, motionList, courseModel.courseStyle);
            rvMotion.setAdapter(motionListAdapter);
        } else {
            motionListAdapter.notifyDataSetChanged();
        }
        // Enabled for locked courses too, so a tap reaches startCourse, which shows the locked tip
        // instead of starting.
        tvStart.setEnabled(true);
        // Only an isLocked value of 1 switches the label to the locked text.
        if (courseModel.isLocked == 1) {
            tvStart.setText(R.string.course_detail_locked);
        } else {
            tvStart.setText(R.string.course_detail_start);
        }
    }

    private void startCourse() {
        // Repeated quick taps on the same button id are ignored.
        if (courseModel == null || DisplayUtils.isFastDoubleClickNew(tvStart.getId())) {
            return;
        }
        // 未解锁的课程不能训练
        if (courseModel.isLocked == 1) {
            // Uses the server's courseNoReachTip when it is present, otherwise the default locked
            // tip.
            ToastManager.show(this, TextUtils.isEmpty(courseModel.courseNoReachTip)
                    ? getString(R.string.course_detail_locked_tip) : courseModel.courseNoReachTip);
            return;
        }
        GIOManager.track("client_coursedetail_start_ck");
        courseModel.userCourseId = userCourseId;
        courseModel.dateSeq = dateSeq;
        // A scheduleId of zero means none was passed, so the model's own value is kept.
        if (scheduleId != 0) {
            courseModel.scheduleId = scheduleId;
        }
        courseModel.isExperience = isExperience;
        if (motionListAdapter != null) {
            motionListAdapter.collapse();
        }
        CourseService.getInstance().startCourseWithModel(courseModel);
    }

    private void showLoading() {
        // Created lazily and reused for every request.
        if (loadingHelper == null) {
            loadingHelper = new LoadingHelper();
        }
        loadingHelper.show(getSupportFragmentManager());
    }

    private void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after super.onDestroy; hideLoading also dismisses a loader still showing for an
        // unanswered request.
        if (courseDetailController != null) {
            courseDetailController.onDestroy();
        }
        hideLoading();
    }
}
