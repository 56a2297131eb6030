/*
 * Shows one schedule's detail page and opens enrollment. start packs the card model, the
 * enrollment state and the source into the Intent. initView unpacks them, keeps the card's
 * extraScheduleInfo as scheduleModel and renders it through showContent. initData fetches the full
 * schedule by scheduleId and, on a valid answer, replaces scheduleModel and renders again, so the
 * apply click works on whichever model is current. extraState only decides the button's text and
 * whether it is enabled.
 */
package com.rennorel.android.biz.coach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.model.ExperienceCourseModel;
import com.rennorel.android.biz.course.discipline.adapter.CourseListAdapter;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.biz.plan.view.ApplyDialog;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 计划详情：计划卡片（ExperienceCourseModel.extraScheduleInfo）的介绍与课程，报名打开 ApplyDialog
 * （选择计划和开始日期、分期、报名）。extraState 为报名状态：1 报名中，其他不可报名。
 */
public class ScheduleDetailActivity extends BaseActivity {

    private static final String KEY_MODEL = "model";
    private static final String KEY_EXTRA_STATE = "extraState";
    private static final String KEY_SOURCE = "source";

    /**
     * Starts as the card's summary and is replaced by the server copy once fetched; while it is
     * null nothing is rendered and the apply click does nothing.
     */
    private ScheduleModel scheduleModel;
    private int extraState;
    private int source;

    /**
     * @param source 来源，见 ExperienceCourseAdapter.SOURCE_FROM_*
     */
    public static void start(Context context, ExperienceCourseModel model, int extraState, int source) {
        // A null context or model does nothing.
        if (context == null || model == null) {
            return;
        }
        Intent intent = new Intent(context, ScheduleDetailActivity.class);
        intent.putExtra(KEY_MODEL, model);
        intent.putExtra(KEY_EXTRA_STATE, extraState);
        intent.putExtra(KEY_SOURCE, source);
        // A context that is not an Activity has no task to join, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_schedule_detail;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("计划详情");
        ExperienceCourseModel model = (ExperienceCourseModel) getIntent().getSerializableExtra(KEY_MODEL);
        // Missing extras default to 0, which leaves the apply button disabled.
        extraState = getIntent().getIntExtra(KEY_EXTRA_STATE, 0);
        source = getIntent().getIntExtra(KEY_SOURCE, 0);
        scheduleModel = model == null ? null : model.extraScheduleInfo;

        TextView tvApply = findViewById(R.id.tv_schedule_detail_apply);
        tvApply.setText(CommonFactory.getStateString(extraState));
        // Only state 1 enables enrollment.
        tvApply.setEnabled(extraState == 1);
        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps on the same view id.
                if (DisplayUtils.isFastDoubleClickNew(tvApply.getId()) || scheduleModel == null) {
                    return;
                }
                // The dialog takes a list, so the single schedule is wrapped in one; coachName
                // falls back to an empty string when there is no teacher.
                List<ScheduleModel> scheduleList = new ArrayList<>();
                scheduleList.add(scheduleModel);
                String coachName = scheduleModel.teacher == null ? "" : scheduleModel.teacher.teacherName;
                ApplyDialog.display(getSupportFragmentManager(), scheduleList, coachName, extraState,
                        scheduleModel.scheduleId, source);
            }
        });
        RecyclerView rvCourse = findViewById(R.id.rv_schedule_detail_course);
        rvCourse.setLayoutManager(new LinearLayoutManager(this));
        rvCourse.setNestedScrollingEnabled(false);
        showContent();
    }

    @Override
    public void initData() {
        super.initData();
        if (scheduleModel == null) {
            return;
        }
        // 卡片里的计划只有概要，详情（课程列表、价格）以服务端为准
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", String.valueOf(scheduleModel.scheduleId));
        BizRequest.getInstance().fetchScheduleDetail(params, new RequestListener<BaseModel<ScheduleModel>>() {
            @Override
            public void onResponse(BaseModel<ScheduleModel> response) {
                // An invalid answer keeps the card summary on screen, and so does a failed
                // request.
                if (response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                scheduleModel = response.data;
                showContent();
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    @Override
    public void showContent() {
        if (scheduleModel == null) {
            return;
        }
        ImageManager.load(this, CommonFactory.buildImageUrl(scheduleModel.scheduleImage),
                (ImageView) findViewById(R.id.iv_schedule_detail), R.drawable.ysca_holder_catagory);
        ((TextView) findViewById(R.id.tv_schedule_detail_name)).setText(scheduleModel.scheduleName);
        ((TextView) findViewById(R.id.tv_schedule_detail_info)).setText(String.format("%s %d天 %s",
                scheduleModel.scheduleIntensity == null ? "" : scheduleModel.scheduleIntensity, scheduleModel.dayAmount,
                scheduleModel.teacher == null ? "" : scheduleModel.teacher.teacherName + "教练"));
        ((TextView) findViewById(R.id.tv_schedule_detail_price)).setText("¥" + NumberFormat.tripZeros(scheduleModel.price));
        // Without a course list the adapter is not replaced, so an earlier one stays.
        if (scheduleModel.course != null) {
            RecyclerView rvCourse = findViewById(R.id.rv_schedule_detail_course);
            rvCourse.setAdapter(new CourseListAdapter(this, scheduleModel.course, scheduleModel.scheduleId, scheduleModel.startDate));
        }
    }
}
