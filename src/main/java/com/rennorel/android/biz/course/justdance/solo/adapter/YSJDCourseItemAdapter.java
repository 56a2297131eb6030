/*
 * Binds course cards in a list of CourseModel items. Each card shows an optional looping
 * animation, a cover image, completion count, difficulty, formatted duration, calories and name.
 * Tapping a card opens YSJDCourseDetailActivity for that course with the ENTRANCE_DANCE_DETAIL
 * entrance code. The list is raw-typed, so each item is cast to CourseModel at bind time.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.constants.YSJDCourseStartEntrance;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class YSJDCourseItemAdapter extends BaseRVAdapter {
    public YSJDCourseItemAdapter(Context context, List datas) {
        super(context, datas);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_service_card;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, int position) {
        final CourseModel model = (CourseModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }

        TextView tv_item_course_people_num = (TextView) holder.getView(R.id.tv_item_course_people_num);
        TextView tv_item_course_time = (TextView) holder.getView(R.id.tv_item_course_time);
        TextView tv_item_course_kcal = (TextView) holder.getView(R.id.tv_item_course_kcal);
        TextView tv_item_course_name = (TextView) holder.getView(R.id.tv_item_course_name);
        TextView tv_item_course_difficulty = (TextView) holder.getView(R.id.tv_item_course_difficulty);
        ImageView iv_item_course_image = (ImageView) holder.getView(R.id.iv_item_course_image);
        final ImageView iv_animation = (ImageView) holder.getView(R.id.iv_animation);
        // The animation view's background is cast to AnimationDrawable, and start is called only
        // when it is not already running, so rebinding does not restart it.
        if (model.hasGif) {
            iv_animation.setVisibility(View.VISIBLE);
           AnimationDrawable animationDrawable = (AnimationDrawable) iv_animation.getBackground();
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        } else {
            iv_animation.setVisibility(View.GONE);
        }

        if (null != model.image) {
            // mContext is cast to Activity, so this adapter must be built with an Activity
            // context. With a null image the ImageView keeps whatever the recycled row showed.
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(model.image),
                    iv_item_course_image);
        }

        long duration = model.danceDuration;
        tv_item_course_people_num.setText(CommonFactory.getConvertTenThousandNumber(model.completeNumber) + "次跳过");
        tv_item_course_difficulty.setText(CommonFactory.getDifficultyDanceChineseString(model.difficulty));
        tv_item_course_time.setText(transfom(duration));
        // Calories are truncated to an int before "KCAL" is appended, so 123.9 shows as "123KCAL".
        tv_item_course_kcal.setText((int) model.consumedCalories + "KCAL");
        tv_item_course_name.setText(model.courseName + "");
        //跳转详情页
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                YSJDCourseDetailActivity.start(mContext, model.courseId, YSJDCourseStartEntrance.ENTRANCE_DANCE_DETAIL);
            }
        });
    }

    /**
     * Formats a length in seconds as minutes:seconds with each part zero-padded below 10. For
     * example, 125 gives minute 2 and second 5, so "02:05". Zero returns "0:00", while 30 gives
     * "00:30". Minutes are not capped, so 3600 gives "60:00".
     */
    public String transfom(long duration) {
        String formatTime = "0:00";
        if (duration != 0) {
            long minute = duration / 60;
            long second = duration % 60;
            formatTime = (minute < 10 ? ("0" + minute) : minute) + ":" + (second < 10 ? ("0" + second) : second);
        }
        return formatTime;
    }
}
