/*
 * The page reads the course, user-course and day-sequence ids from the intent and fetches the
 * course detail with them. On failure it shows a retry component that fetches again. A loaded
 * CourseModel fills the cover, info line and motion timetable, and enables the start button.
 * Starting copies the ids into the model and hands it to the course service. While the course is
 * registered on the event bus, loading events from the service show or dismiss a progress dialog.
 * The courseModel field stays null until a valid response arrives, which keeps startCourse inert
 * until then.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.TextRoundProgressDialog;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 伴练课详情（ARouter /app/YSBSCourseDetailActivity，int 参数 courseId）：课程信息与动作安排，
 * 点开始训练交给 YSBSCourseService（权限、课程视频下载及下载弹窗、投屏、摆放、训练）。
 * 未解锁的课程不能开始。
 */
public class YSBSCourseDetailActivity extends BaseActivity {
    private static final String TAG = "YSBSCourseDetailActivity";

    /**
     * These extra keys double as the request parameter names in requestCourseDetail.
     */
    public static final String EXTRA_COURSE_ID = "courseId";
    public static final String EXTRA_USER_COURSE_ID = "userCourseId";
    public static final String EXTRA_DATE_SEQ = "dateSeq";

    private int courseId;
    private int userCourseId;
    private int dateSeq;

    private ImageView ivCover;
    private TextView tvName;
    private TextView tvInfo;
    private TextView tvDescription;
    private TextView tvMotions;
    private TextView tvStart;
    private NetFailComponent netFailComponent;
    private LoadingHelper loadingHelper;
    private TextRoundProgressDialog downloadDialog;
    private CourseModel courseModel;

    public static void start(Context context, int courseId, int userCourseId, int dateSeq) {
        Intent intent = new Intent(context, YSBSCourseDetailActivity.class);
        intent.putExtra(EXTRA_COURSE_ID, courseId);
        intent.putExtra(EXTRA_USER_COURSE_ID, userCourseId);
        intent.putExtra(EXTRA_DATE_SEQ, dateSeq);
        // Starting an activity from a non-Activity context needs a new task, or Android rejects
        // the launch.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysbs_course_detail;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Missing extras default to 0 and are sent to the server as "0".
        courseId = intent.getIntExtra(EXTRA_COURSE_ID, 0);
        userCourseId = intent.getIntExtra(EXTRA_USER_COURSE_ID, 0);
        dateSeq = intent.getIntExtra(EXTRA_DATE_SEQ, 0);

        findViewById(R.id.iv_ysbs_course_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        ivCover = findViewById(R.id.iv_ysbs_course_detail_cover);
        tvName = findViewById(R.id.tv_ysbs_course_detail_name);
        tvInfo = findViewById(R.id.tv_ysbs_course_detail_info);
        tvDescription = findViewById(R.id.tv_ysbs_course_detail_description);
        tvMotions = findViewById(R.id.tv_ysbs_course_detail_motions);
        tvStart = findViewById(R.id.tv_ysbs_course_detail_start);
        // Start stays disabled until showCourse has a model to work with.
        tvStart.setEnabled(false);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                startCourse();
            }
        });

        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                netFailComponent.remove(getSupportFragmentManager());
                requestCourseDetail();
            }
        });
        EventBusManager.register(this);
    }

    @Override
    public void initData() {
        requestCourseDetail();
    }

    private void requestCourseDetail() {
        showLoading();
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(EXTRA_COURSE_ID, String.valueOf(courseId));
        params.put(EXTRA_USER_COURSE_ID, String.valueOf(userCourseId));
        params.put(EXTRA_DATE_SEQ, String.valueOf(dateSeq));
        BizRequest.getInstance().fetchCourseDetail(params, new RequestListener<BaseModel<CourseModel>>() {
            @Override
            public void onResponse(BaseModel<CourseModel> response) {
                // A reply that arrives after the page started finishing is dropped, so no views or
                // fragments are touched.
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                // A null response shows the generic network text, while an illegal response or
                // empty data shows the server's hint. Both cases bring up the retry component in
                // the refresh container.
                if (response == null || response.isIllegal() || response.data == null) {
                    ToastManager.show(YSBSCourseDetailActivity.this, response == null ? getString(R.string.network_fail_toast_text) : response.getHint());
                    netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
                    return;
                }
                // The model is stored before it is shown, so startCourse can use it.
                courseModel = response.data;
                showCourse();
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

    private void showCourse() {
        if (courseModel.image != null && !TextUtils.isEmpty(courseModel.image.url)) {
            ImageManager.load(this, courseModel.image.url, ivCover);
        }
        tvName.setText(courseModel.courseName);
        tvInfo.setText(getString(R.string.ysbs_course_detail_info,
                CommonFactory.getDifficultyString(courseModel.difficulty),
                Math.max(1, Math.round(courseModel.courseDuration / 60f)),
                (int) Math.round(courseModel.consumedCalories)));
        tvDescription.setText(courseModel.description == null ? "" : courseModel.description);

        // 动作按视频时间的安排
        StringBuilder motions = new StringBuilder();
        if (!ObjectHelper.isIllegal(courseModel.motionList)) {
            for (MotionModel motion : courseModel.motionList) {
                // Null motions and motions with showInCourse false are left out. A newline goes
                // only between listed entries.
                if (motion == null || !motion.showInCourse) {
                    continue;
                }
                if (motions.length() > 0) {
                    motions.append('\n');
                }
                int start = (int) motion.motionStartTime;
                // The start time is truncated to whole seconds and shown as mm:ss. For example
                // 125.7 gives 125, shown as "02:05  " followed by the name.
                motions.append(String.format(Locale.CHINA, "%02d:%02d  %s", start / 60, start % 60, motion.motionName));
            }
        }
        tvMotions.setText(motions.toString());

        tvStart.setEnabled(true);
        // A locked course still gets an enabled button, showing the locked label. Tapping it
        // reaches startCourse, which shows the lock tip.
        tvStart.setText(courseModel.isLocked == 1 ? R.string.ysbs_course_detail_locked : R.string.ysbs_course_detail_start);
    }

    private void startCourse() {
        // Taps are ignored before the detail loads and when repeated quickly on the same button
        // id.
        if (courseModel == null || DisplayUtils.isFastDoubleClickNew(tvStart.getId())) {
            return;
        }
        // 未解锁的课程不能训练
        if (courseModel.isLocked == 1) {
            // The server's lock message is used when present, otherwise a local tip.
            ToastManager.show(this, TextUtils.isEmpty(courseModel.courseNoReachTip)
                    ? getString(R.string.ysbs_course_detail_locked_tip) : courseModel.courseNoReachTip);
            return;
        }
        // The service receives only the model, so the page's user-course id and day sequence are
        // written into it first.
        courseModel.userCourseId = userCourseId;
        courseModel.dateSeq = dateSeq;
        YSBSCourseService.getInstance().startCourseWithModel(this, courseModel);
    }

    /**
     * 课程视频下载（预签名 + 下载）期间显示下载弹窗
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSBSLoadingEvent event) {
        if (isFinishing()) {
            return;
        }
        if (event.isLoading) {
            // One dialog instance is reused across loading events.
            if (downloadDialog == null) {
                downloadDialog = new TextRoundProgressDialog();
            }
            if (!downloadDialog.isAdded()) {
                downloadDialog.show(getSupportFragmentManager(), TextRoundProgressDialog.class.getSimpleName());
                // The show transaction runs at once, so isAdded is already true if another loading
                // event follows immediately, and the dialog is not added twice.
                getSupportFragmentManager().executePendingTransactions();
            }
        } else if (downloadDialog != null) {
            // Dismissal is allowed after state is saved, so a download finishing in the background
            // still closes the dialog.
            downloadDialog.dismissAllowingStateLoss();
        }
    }

    private void showLoading() {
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
        // This balances the registration made in initView.
        EventBusManager.unregister(this);
        hideLoading();
    }
}
