/*
 * Binds each CourseModel to a course card row: the status icon and image shade depend on
 * scheduleStatus and courseStyle, the device icons and card shape depend on which course-type
 * check the model passes first, and the text shows name, difficulty with calories, and duration. A
 * tap goes through the same order of checks to a detail or home activity. For AI and video courses
 * the tap also forwards scheduleId, which only the four-argument constructor sets.
 */
package com.rennorel.android.biz.course.discipline.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.android.biz.course.discipline.page.CourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.physical.page.YSTCHomePageActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class CourseListAdapter extends BaseRVAdapter<CourseModel> {

    /**
     * Passed to CourseDetailActivity on tap; stays 0 when the two-argument constructor is used.
     */
    private int scheduleId;
    private long startDate;
    private boolean isLock;

    public CourseListAdapter(Context context, List<CourseModel> courseModels, int scheduleId, long startDate) {
        super(context, courseModels);
        this.scheduleId = scheduleId;
        this.startDate = startDate;
    }

    public CourseListAdapter(Context context, List<CourseModel> courseModels) {
        super(context, courseModels);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_course_list;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        final CourseModel model = mDataList.get(position);
        // A model that ObjectHelper.isIllegal rejects returns before any view or click listener is
        // touched.
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        RoundedImageView rvCourse = (RoundedImageView) holder.getView(R.id.iv_item_course_list);
        TextView tvName = (TextView) holder.getView(R.id.tv_item_course_list_name);
        TextView tvDetail = (TextView) holder.getView(R.id.tv_item_course_list_detail);
        ImageView ivStatus = (ImageView) holder.getView(R.id.iv_item_course_list_status);
        TextView tvTime = (TextView) holder.getView(R.id.tv_item_course_list_time);
        View vShade = holder.getView(R.id.v_item_course_list_shade);
        View vImageShade = holder.getView(R.id.v_item_course_list_image_shade);
        ImageView ivCorner = (ImageView) holder.getView(R.id.iv_item_experience_course_corner);
        ImageView ivPhone = (ImageView) holder.getView(R.id.iv_phone_image);
        ImageView ivTelevision = (ImageView) holder.getView(R.id.iv_television_image);
        RelativeLayout rlCourseMessage = (RelativeLayout) holder.getView(R.id.rv_course_message);
        ConstraintLayout clItem = (ConstraintLayout) holder.getView(R.id.cl_item);

        // Both casts require the shade views' backgrounds to be GradientDrawable instances,
        // otherwise binding throws ClassCastException.
        GradientDrawable shadeDrawable = (GradientDrawable) vShade.getBackground();
        GradientDrawable imageShadeDrawable = (GradientDrawable) vImageShade.getBackground();
        // With scheduleStatus 1 the image shade is always shown with the darker black_99000000
        // tint, and gets a 4dp corner radius only for courseStyle 3; any other status shows the
        // lighter black_33000000 shade except for courseStyle 3, where the shade is hidden.
        if (model.scheduleStatus == 1) {
            ivStatus.setImageResource(R.drawable.ysca_calendar_point);
            {
                vImageShade.setVisibility(View.VISIBLE);
                // Each visibility change is mirrored to VdsAgent so the tracking hook sees the
                // same state as the view.
                VdsAgent.onSetViewVisibility(vImageShade, View.VISIBLE);
                imageShadeDrawable.setColor(mContext.getResources().getColor(R.color.black_99000000));
                if (model.courseStyle == 3) {
                    imageShadeDrawable.setCornerRadius(DisplayUtils.dp2px(mContext, 4));
                }
            }
        } else {
            ivStatus.setImageResource(R.drawable.ca_main_train_sel);
            {
                if (model.courseStyle != 3) {
                    vImageShade.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(vImageShade, View.VISIBLE);
                    imageShadeDrawable.setColor(mContext.getResources().getColor(R.color.black_33000000));
                } else {
                    vImageShade.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(vImageShade, View.GONE);
                }
            }
        }
        rlCourseMessage.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(rlCourseMessage, View.VISIBLE);
        tvName.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(tvName, View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(tvTime, View.VISIBLE);
        //课程类型判断显示
        if (model.isAccompany()) {
            // Branches are tested in order, so a model that passes more than one type check takes
            // the first matching branch.
            ivCorner.setVisibility(View.VISIBLE);
            ivTelevision.setVisibility(View.VISIBLE);
            ivPhone.setVisibility(View.GONE);
        } else if (model.isAIDiscipline() || model.isVideoDiscipline()) {
            ivCorner.setVisibility(View.GONE);
            ivTelevision.setVisibility(View.GONE);
            ivPhone.setVisibility(View.VISIBLE);
        } else if (model.isTC()) {//TC
            ivCorner.setVisibility(View.GONE);
            ivTelevision.setVisibility(View.GONE);
            ivPhone.setVisibility(View.GONE);
            // The TC branch hides the title block and name and time; they are set back to
            // VISIBLE before the type check on every bind.
            rlCourseMessage.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(rlCourseMessage, View.GONE);
            tvName.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvName, View.GONE);
            tvTime.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvTime, View.GONE);
            // Clones clItem's current constraints, sets a 2.45 width-to-height ratio on the course
            // container and the shade view, and applies the set back to clItem.
            ConstraintSet set = new ConstraintSet();
            set.clone(clItem);
            set.setDimensionRatio(R.id.cl_course, "2.45");
            set.setDimensionRatio(R.id.v_item_course_list_shade, "2.45");
            set.applyTo(clItem);
            // All four image corners get the same 4dp radius, converted to pixels by
            // DisplayUtils.dp2px.
            rvCourse.setCornerRadius(DisplayUtils.dp2px(mContext, 4),
                    DisplayUtils.dp2px(mContext, 4),
                    DisplayUtils.dp2px(mContext, 4),
                    DisplayUtils.dp2px(mContext, 4));
        } else if (model.isTaskDance()) {
            ivTelevision.setVisibility(View.VISIBLE);
            ivPhone.setVisibility(View.VISIBLE);
            // A fresh LayoutParams replaces whatever the layout file set on the television icon,
            // placing it left of the phone icon, centred vertically, with a 20dp right margin so
            // both icons show side by side.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, ivPhone.getId());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.setMargins(0, 0, DisplayUtils.dp2px(mContext, 20), 0);
            ivTelevision.setLayoutParams(layoutParams);
        }

        if (!ObjectHelper.isIllegal(model.image)) {
            // ImageManager shows ysca_holder_catagory while the URL built by
            // CommonFactory.buildImageUrl loads.
            ImageManager.loadPlaceHolder(mContext, CommonFactory.buildImageUrl(model.image), rvCourse, R.drawable.ysca_holder_catagory);
        }
        tvName.setText(model.courseName);
        // Calories are cast to int, which truncates: a difficulty string "D" with consumedCalories
        // 152.8 gives "D · 152千卡".
        String info = CommonFactory.getDifficultyString(model.difficulty) + " · " + (int) model.consumedCalories + "千卡";
        tvDetail.setText(info);
        // A courseDuration of 20 displays as "20min", in the font ViewHelper.setTextFontType
        // applies.
        tvTime.setText(model.courseDuration + "min");
        ViewHelper.setTextFontType(tvTime);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Taps that DisplayUtils flags as a fast double click are dropped, so one tap
                // opens one activity.
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }
                // Same order of checks as the display branches; AI and video courses open the same
                // CourseDetailActivity with scheduleId, TC passes only userCourseId, and a model
                // that passes no check does nothing on tap.
                if (model.isAccompany()) {//伴练
                    YSBSCourseDetailActivity.start(mContext, model.courseId, model.userCourseId, model.dateSeq);
                } else if (model.isAIDiscipline()) {
                    CourseDetailActivity.start(mContext, model.courseId, model.userCourseId, model.dateSeq, scheduleId);
                } else if (model.isTC()) {//TC
                    YSTCHomePageActivity.start(mContext, model.userCourseId);
                } else if (model.isVideoDiscipline()) {
                    CourseDetailActivity.start(mContext, model.courseId, model.userCourseId, model.dateSeq, scheduleId);
                } else if (model.isTaskDance()) {
                    YSJDCourseDetailActivity.start(mContext, model.courseId, 5, model.userCourseId);
                }
            }
        });
    }
}
