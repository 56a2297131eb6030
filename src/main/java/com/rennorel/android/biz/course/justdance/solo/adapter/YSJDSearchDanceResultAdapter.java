/*
 * Binds single-dance search results into the shared item_search_result layout. For each position
 * it reads a YSJDSearchDanceResultModel and fills the cover, title, subtitle, duration, difficulty
 * and completion count from resultData. vipCourse and danceStatus choose the badges, and
 * danceStatus also chooses between the "prepare" label and the people count with its cover
 * overlay. A tap opens YSJDCourseDetailActivity with the course id, and addData replaces the whole
 * list.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchDanceResultModel;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;

import java.util.List;

public class YSJDSearchDanceResultAdapter extends BaseRVAdapter {

    /**
     * Stored from the constructor; none of the methods shown here read it.
     */
    private int mSearchType;

    public YSJDSearchDanceResultAdapter(Context context, List dataList, int searchType) {
        super(context, dataList);
        this.mSearchType = searchType;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {

        // The cast requires every element to be a YSJDSearchDanceResultModel. When ObjectHelper
        // rejects the model or its resultData, binding stops before any view changes.
        YSJDSearchDanceResultModel dancemodel = (YSJDSearchDanceResultModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(dancemodel) || ObjectHelper.isIllegal(dancemodel.resultData)) {
            return;
        }

        RelativeLayout rlItem = (RelativeLayout) baseViewHolder.getView(R.id.rl_item);
        ImageView ivCourseImg = (ImageView) baseViewHolder.getView(R.id.iv_course_img);
        View vCover = baseViewHolder.getView(R.id.v_cover);
        TextView tvCourseTime = (TextView) baseViewHolder.getView(R.id.tv_course_time);
        TextView tvCourseName = (TextView) baseViewHolder.getView(R.id.tv_course_name);
        ImageView ivCourseVip = (ImageView) baseViewHolder.getView(R.id.iv_course_vip);
        ImageView ivCourseUnlock = (ImageView)  baseViewHolder.getView(R.id.iv_course_unlock);
        TextView tvCoursePeopleNum = (TextView) baseViewHolder.getView(R.id.tv_course_people_num);

        RelativeLayout rlCourseDetailInfo = (RelativeLayout) baseViewHolder.getView(R.id.rl_course_detail_info);
        // The detail-info block and introduction are shown explicitly because the layout is shared
        // with the dance-menu result adapter.
        rlCourseDetailInfo.setVisibility(View.VISIBLE);
        TextView tvCourseDetailDifficulty = (TextView) baseViewHolder.getView(R.id.tv_course_detail_difficulty);

        TextView tvDanceIntroduction = (TextView) baseViewHolder.getView(R.id.tv_dance_introduction);
        tvDanceIntroduction.setVisibility(View.VISIBLE);
        TextView tvPrepareDance = (TextView) baseViewHolder.getView(R.id.tv_prepare_dance);

        // Only the image object is null-checked here, and CommonFactory builds the URL from it.
        // The cast means mContext must be an Activity when an image is present, or a
        // ClassCastException is thrown.
        if (dancemodel.resultData.image != null) {
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(dancemodel.resultData.image), ivCourseImg);
        } else {
            ivCourseImg.setImageResource(R.drawable.ysjd_empty_menu_cover);
        }

        // Course titles are rendered as HTML. Empty input clears the text so recycled rows do not
        // show a stale name.
        if (!TextUtils.isEmpty(dancemodel.resultData.courseName)) {
            tvCourseName.setText(Html.fromHtml(dancemodel.resultData.courseName));
        } else {
            tvCourseName.setText("");
        }

        // For VIP courses, status 2 shows the unlock badge and status 1 shows the VIP badge;
        // each hides the other, but with other status values a recycled row may keep a badge
        // from earlier.
        if (dancemodel.resultData.vipCourse) {
            if (dancemodel.resultData.danceStatus == 2) {
                ivCourseVip.setVisibility(View.GONE);
                ivCourseUnlock.setVisibility(View.VISIBLE);
            } else if(dancemodel.resultData.danceStatus == 1){
                ivCourseUnlock.setVisibility(View.GONE);
                ivCourseVip.setVisibility(View.VISIBLE);
            }
        } else {
            ivCourseVip.setVisibility(View.GONE);
            ivCourseUnlock.setVisibility(View.GONE);
        }

        // Only danceStatus 0 shows the prepare label and hides both the people count and the cover
        // overlay. Every other value, including 1 and 2, does the reverse.
        if (dancemodel.resultData.danceStatus == 0) {
            tvPrepareDance.setVisibility(View.VISIBLE);
            tvCoursePeopleNum.setVisibility(View.GONE);
            vCover.setVisibility(View.GONE);

        } else {
            tvPrepareDance.setVisibility(View.GONE);
            tvCoursePeopleNum.setVisibility(View.VISIBLE);
            vCover.setVisibility(View.VISIBLE);

        }

        // The subtitle is treated as HTML like the title, and empty input clears the view.
        if (!TextUtils.isEmpty(dancemodel.resultData.subtitle)) {
            tvDanceIntroduction.setText(Html.fromHtml(dancemodel.resultData.subtitle));
        } else {
            tvDanceIntroduction.setText("");
        }

        // The time view is always made visible. DateHelper.transform turns danceDuration into its
        // display text.
        tvCourseTime.setVisibility(View.VISIBLE);
        tvCourseTime.setText(DateHelper.transform(dancemodel.resultData.danceDuration));
        tvCourseDetailDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(dancemodel.resultData.difficulty));
        // A fixed Chinese suffix is appended directly to the formatted completion count instead of
        // coming from a string resource.
        tvCoursePeopleNum.setText(CommonFactory.getConvertTenThousandNumber(dancemodel.resultData.completeNumber) + "次跳过");

        rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlItem.getId())) {
                    return;
                }

                // Opens the detail page with the course id; the constant 6 is passed through as
                // the third argument.
                YSJDCourseDetailActivity.start(mContext, dancemodel.resultData.courseId, 6);
            }
        });
    }

    /**
     * Swaps the list reference and redraws all rows. Null input is ignored.
     */
    public void addData(List<YSJDSearchDanceResultModel> dataList) {
        if(dataList == null){
            return;
        }
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_search_result;
    }
}
