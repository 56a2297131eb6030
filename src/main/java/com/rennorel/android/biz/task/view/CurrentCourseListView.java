/*
 * Displays a summary card for one training schedule: its name, finished-versus-total course count,
 * total training time as minutes with one decimal, and calories. Below the summary it shows either
 * a vertical list of the schedule's courses or, when there are none, a fallback area with a tip
 * and a background image. The layout is inflated and its views are bound once at construction, and
 * setData fills them; each call replaces the list's layout manager and adapter.
 */
package com.rennorel.android.biz.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.adapter.CourseListAdapter;
import com.rennorel.android.biz.plan.model.ScheduleListModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.ImageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class CurrentCourseListView extends LinearLayout {
    private RecyclerView recyclerView;
    private TextView tvName;
    private RelativeLayout rvAbnormalArea;
    private TextView tvAbnormalTip;
    private ImageView ivAbnormalBkgImage;
    private RelativeLayout relativeLayout;
    private TextView progress;
    private TextView time;
    private TextView kcal;
    private Context context;
    public CurrentCourseListView(Context context) {
        this(context, null);
    }

    public CurrentCourseListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the layout is inflated exactly once per instance.
     */
    public CurrentCourseListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_today_plan_container, this);
        tvName = (TextView) findViewById(R.id.tv_today_plan_container_item);
        rvAbnormalArea = (RelativeLayout) findViewById(R.id.rv_abnormal_area);
        tvAbnormalTip = (TextView) findViewById(R.id.tv_abnormal_text);
        ivAbnormalBkgImage = (ImageView) findViewById(R.id.iv_abnormal_image);
        recyclerView = (RecyclerView) findViewById(R.id.rv_today_plan_container_item);
        relativeLayout = (RelativeLayout) findViewById(R.id.rv_schedule_message);
        progress = findViewById(R.id.tv_train_progress);
        time = findViewById(R.id.tv_add_up_min);
        kcal = findViewById(R.id.tv_add_up_kcal);
        // The three statistic fields share a special font set through ViewHelper.
        ViewHelper.setTextFontType(progress);
        ViewHelper.setTextFontType(time);
        ViewHelper.setTextFontType(kcal);
    }

    /**
     * Null data or a null schedule leaves the view exactly as it was; otherwise the summary area
     * is made visible.
     */
    public void setData(ScheduleListModel data) {
        if (data == null || data.schedule == null) {
            return;
        }
        relativeLayout.setVisibility(VISIBLE);
        VdsAgent.onSetViewVisibility((View) relativeLayout, VISIBLE);
        ScheduleModel schedule = data.schedule;
        tvName.setText(data.schedule.scheduleName);
        // Shown as finished/total, e.g. "3/10".
        String progressStr = schedule.finishCourseCount + "/" + schedule.courseCount;
        progress.setText(progressStr);
        if (schedule.totalTrainingTime == 0) {
            time.setText("0");
        } else {
            // The seconds become minutes plus one tenths digit, rounded up and capped at 9: 125 s
            // gives 2 minutes and 5 s, 5*10/60 is about 0.83, rounded up to 1, so "2.1"; 175 s has
            // 55 s left over, 9.17 is capped to 9, giving "2.9" instead of "2.10".
            int totalTrainingTime = (int) schedule.totalTrainingTime;  //总的秒数
            int min = totalTrainingTime / 60;
            float secondTemp = (totalTrainingTime % 60) * 10 / 60f;
            int second = secondTemp >= 9 ? 9 : (int) Math.ceil(secondTemp);
            time.setText(min + "." + second);
        }
        // Calories are rounded to the nearest whole number, e.g. 12.5 becomes 13.
        int cal = Math.round(schedule.totalCaloriesConsumed);
        kcal.setText(String.valueOf(cal));
        // A non-empty course list shows the list and hides the fallback; a null or empty one does
        // the reverse.
        if (data.schedule.course != null && data.schedule.course.size() != 0) {
            rvAbnormalArea.setVisibility(GONE);
            VdsAgent.onSetViewVisibility((View) rvAbnormalArea, GONE);
            recyclerView.setVisibility(VISIBLE);
            VdsAgent.onSetViewVisibility((View) recyclerView, VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Nested scrolling is off so the list scrolls with its parent instead of on its own.
            recyclerView.setNestedScrollingEnabled(false);
            CourseListAdapter adapter = new CourseListAdapter(getContext(), data.schedule.course, data.schedule.scheduleId, data.schedule.startDate);
            recyclerView.setAdapter(adapter);
        } else {
            rvAbnormalArea.setVisibility(VISIBLE);
            VdsAgent.onSetViewVisibility((View) rvAbnormalArea, VISIBLE);
            recyclerView.setVisibility(GONE);
            VdsAgent.onSetViewVisibility((View) recyclerView, GONE);
            tvAbnormalTip.setText(data.tip);
            String imageUrl = CommonFactory.buildImageUrl(data.bkgImage);
            // The fallback image uses a placeholder drawable while the image loads.
            ImageManager.loadPlaceHolder(context, imageUrl, ivAbnormalBkgImage, R.drawable.ysca_holder_catagory);
        }
    }
}
