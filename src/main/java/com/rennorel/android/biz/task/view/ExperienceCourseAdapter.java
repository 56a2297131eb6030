/*
 * Binds ExperienceCourseModel items into item_experience_course rows, with three kinds of card
 * chosen by extraCardType. Type 1 is a schedule card that opens schedule details. Type 2 is a
 * questionnaire card that opens its URL in a web view. Any other value is a course card, whose
 * detail screen depends on courseStyle. Images load through ImageManager with mContext cast to
 * Activity, so the adapter must be built with an Activity context. Each click handler reports to
 * VdsAgent before navigating.
 */
package com.rennorel.android.biz.task.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.ScheduleDetailActivity;
import com.rennorel.android.biz.coach.model.ExperienceCourseModel;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.android.biz.course.discipline.page.CourseDetailActivity;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.Locale;

public class ExperienceCourseAdapter extends BaseRVAdapter {

    /**
     * Caller identifiers kept in formSource and forwarded only by the schedule card's click
     * handler to ScheduleDetailActivity.
     */
    public static final int SOURCE_FROM_EXCLUSIVE_TEACHER_ACTIVITY = 1;
    public static final int SOURCE_FROM_COACH_DETAIL_ACTIVITY = 2;
    public static final int SOURCE_FROM_CURRENT_TASK_FRAGMENT = 3;

    public ExperienceCourseAdapter(Context mContext, List<ExperienceCourseModel> mDataList) {
        super(mContext, mDataList);
    }

    /**
     * Stays 0 when the two-argument constructor is used, which matches none of the source
     * constants.
     */
    private int formSource;

    public ExperienceCourseAdapter(Context mContext, List<ExperienceCourseModel> mDataList, int sourcePlace) {
        super(mContext, mDataList);
        this.formSource = sourcePlace;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        ExperienceCourseModel model = (ExperienceCourseModel) mDataList.get(position);
        // Rejected models skip binding entirely, so no view text or click listener is set for that
        // row.
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        ImageView ivIcon = (ImageView) holder.getView(R.id.iv_item_experience_course);
        TextView tvName = (TextView) holder.getView(R.id.tv_item_experience_course_name);
        TextView tvDetail = (TextView) holder.getView(R.id.tv_item_experience_course_detail);
        ImageView ivEnter = (ImageView) holder.getView(R.id.iv_item_experience_course_enter);
        ImageView ivCorner = (ImageView) holder.getView(R.id.iv_item_experience_course_corner);

        if (model.extraCardType == 1) {
            // A type 1 card requires extraScheduleInfo to be non-null, since its fields are read
            // directly.
            ScheduleModel extraScheduleInfo = model.extraScheduleInfo;
            ivEnter.setImageResource(R.drawable.schedule_shopping_car);
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(extraScheduleInfo.scheduleImage), ivIcon);
            tvName.setText(extraScheduleInfo.scheduleName);
            // %d needs an integral dayAmount; for example, intensity "Easy" with 21 days renders
            // as "Easy 21天".
            tvDetail.setText(String.format(Locale.getDefault(), "%s %d天", extraScheduleInfo.scheduleIntensity, extraScheduleInfo.dayAmount));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Hands over the whole model plus its extraState and the adapter's caller
                    // identifier.
                    ScheduleDetailActivity.start(mContext, model, model.extraState, formSource);
                }
            });

        } else if (model.extraCardType == 2) {
            // A type 2 card requires questionnaireItem to be non-null; state 1 shows the finished
            // icon, any other state shows the go arrow.
            if (model.questionnaireItem.questionnaireState == 1) {
                ivEnter.setImageResource(R.drawable.ysca_finish_task);
            } else {
                ivEnter.setImageResource(R.drawable.go_w);
            }

            // The background image and title are applied only when present, leaving those views
            // untouched otherwise.
            if (model.questionnaireItem.questionnaireBackgroundImage != null && !TextUtils.isEmpty(model.questionnaireItem.questionnaireBackgroundImage.url)) {
                ImageManager.load((Activity) mContext, model.questionnaireItem.questionnaireBackgroundImage.url, ivIcon);
            }
            if (!TextUtils.isEmpty(model.questionnaireItem.questionnaireTitle)) {
                tvName.setText(model.questionnaireItem.questionnaireTitle);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // An empty questionnaire URL makes the tap do nothing beyond the VdsAgent
                    // report.
                    if (!TextUtils.isEmpty(model.questionnaireItem.questionnaireUrl))
                        BizWebViewActivity.start(mContext, model.questionnaireItem.questionnaireUrl);
                }
            });

        } else {
            // courseStyle 2 marks the other course kind: it shows the corner badge here and routes
            // to YSBSCourseDetailActivity on click.
            if (model.courseStyle == 2) {
                ivCorner.setVisibility(View.VISIBLE);
            } else {
                ivCorner.setVisibility(View.GONE);
            }

            if (model.scheduleStatus == 1) {
                ivEnter.setImageResource(R.drawable.ysca_finish_task);
            } else {
                ivEnter.setImageResource(R.drawable.go_w);
            }

            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(model.image), ivIcon);
            tvName.setText(model.courseName);

            // Calories are truncated by the int cast; difficulty "Beginner", 152.7 calories and 20
            // minutes render as "Beginner 152千卡 20分钟".
            tvDetail.setText(String.format(Locale.getDefault(), "%s %d千卡 %d分钟",
                    CommonFactory.getDifficultyString(model.difficulty), (int) model.consumedCalories, model.courseDuration));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (model.courseStyle == 2) {
                        // This detail screen receives no scheduleId, unlike CourseDetailActivity
                        // below.
                        YSBSCourseDetailActivity.start(mContext, model.courseId, model.userCourseId, model.dateSeq);
                    } else {
                        CourseDetailActivity.start(mContext, model.courseId, model.userCourseId, model.dateSeq, model.scheduleId);
                    }
                }
            });
        }
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_experience_course;
    }
}
