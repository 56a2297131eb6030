/*
 * Shows courses as rows with name, cover image, duration, difficulty, completion count and a VIP
 * or unlocked badge, and reports a tapped course's id to a listener. Rows are bound from
 * mDataList, which updateData replaces as a whole. The image visibility and both badges are set on
 * each bind, so recycled rows keep none of this state from earlier rows.
 */
package com.rennorel.android.biz.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.List;

public class UserPersonalCourseListAdapter extends BaseRVAdapter {

    private OnItemListener mListener;

    public UserPersonalCourseListAdapter(Context context, List<CourseModel> list) {
        super(context, list);
    }


    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_user_course_list;
    }


    @Override
    public void onBindBaseViewHolder(@NonNull BaseRVAdapter.BaseViewHolder viewHolder, int position) {
        // An illegal model returns before any view in the row is touched.
        final CourseModel model = (CourseModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }

        LinearLayout courseItem = (LinearLayout) viewHolder.getView(R.id.ll_course_item);
        TextView courseName = (TextView) viewHolder.getView(R.id.tv_course_name);
        ImageView courseImg = (ImageView) viewHolder.getView(R.id.iv_course_img);
        TextView courseNum = (TextView) viewHolder.getView(R.id.tv_course_num);
        TextView courseTime = (TextView) viewHolder.getView(R.id.tv_course_time);
        TextView courseDifficulty = (TextView) viewHolder.getView(R.id.tv_course_detail_difficulty);
        TextView coursePeopleNum = (TextView) viewHolder.getView(R.id.tv_course_people_num);
        ImageView courseVip = (ImageView) viewHolder.getView(R.id.iv_course_vip);
        ImageView courseUnlock = (ImageView) viewHolder.getView(R.id.iv_course_unlock);

        // Looks up the same ll_course_item id as courseItem above; its background is reset to
        // light grey on each bind.
        LinearLayout llcourseItem = (LinearLayout) viewHolder.getView(R.id.ll_course_item);
        llcourseItem.setBackgroundColor(mContext.getResources().getColor(R.color.gray_f7f7f7));

        //隐藏课程序号
        courseNum.setVisibility(View.GONE);
        VdsAgent.onSetViewVisibility(courseNum, View.GONE);
        courseName.setText(model.courseName);
        //加载课程图片
        if (model.image != null) {
            courseImg.setVisibility(View.VISIBLE);
            // The context is cast to Activity, so the adapter must be built with an Activity
            // whenever a course has an image. The image field is first turned into a full URL by
            // CommonFactory.buildImageUrl.
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(model.image), courseImg);
        } else {
            // Hidden with GONE; a recycled row that later has an image is made visible again
            // above.
            courseImg.setVisibility(View.GONE);
        }

        //课程时长
        courseTime.setText(DateHelper.transform(model.danceDuration));
        //设置课程难度
        courseDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(model.difficulty));
        //设置课程完成人数
        coursePeopleNum.setText(CommonFactory.getConvertTenThousandNumber(model.completeNumber) + mContext.getResources().getString(R.string.ysjd_dance_complete_num));

        // For VIP courses, danceStatus 2 shows the unlocked icon and 1 the VIP icon; any other
        // status, or a free course, hides both. Each branch sets both icons because rows are
        // recycled. Before this, the completion count is formatted by getConvertTenThousandNumber
        // and followed by the completion suffix string.
        if (model.vipCourse) {
            if (model.danceStatus == 2) {  //已解锁
                courseUnlock.setVisibility(View.VISIBLE);
                courseVip.setVisibility(View.GONE);
            } else if (model.danceStatus == 1) { //未解锁
                courseVip.setVisibility(View.VISIBLE);
                courseUnlock.setVisibility(View.GONE);
            } else {
                courseUnlock.setVisibility(View.GONE);
                courseVip.setVisibility(View.GONE);
            }
        } else {
            //免费课程，啥也不显示
            courseVip.setVisibility(View.GONE);
            courseUnlock.setVisibility(View.GONE);
        }


        // mListener is read at click time, so a listener set after binding still receives clicks;
        // with none set, the tap does nothing.
        courseItem.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (mListener != null) {
                mListener.onItemClick(model.courseId);
            }
        });

    }

    /**
     * Stores the listener that every row's click reports the course id to.
     */
    public void setItemLister(OnItemListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the bound list with courses rather than merging them, then redraws every row.
     */
    public void updateData(List<CourseModel> courses) {
        mDataList = courses;
        notifyDataSetChanged();
    }

    public interface OnItemListener {
        void onItemClick(int courseId);
    }
}
