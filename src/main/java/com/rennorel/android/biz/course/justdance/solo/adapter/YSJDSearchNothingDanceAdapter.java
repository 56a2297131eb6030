/*
 * Shows recommended dances as cards when a search finds nothing. Each position holds a
 * YSJDDanceRecommendModel whose resultData is a CourseModel. That CourseModel supplies the image,
 * texts, difficulty, duration, calories, completion count and VIP badges. Taps pass through a
 * fast-double-click filter and then go to an OnItemListener, which must be set with setItemLister
 * for taps to have any effect. setData replaces the whole list.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDDanceRecommendModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class YSJDSearchNothingDanceAdapter extends BaseRVAdapter {
    
    private static final String TAG = "YSJDSearchNothingDanceAdapter";
    /**
     * Stays null until setItemLister is called, and card taps are dropped while it is null.
     */
    private OnItemListener mListener;

    public YSJDSearchNothingDanceAdapter(Context context,  List<YSJDDanceRecommendModel> dataList) {
        super(context, dataList);
    }
    
    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {

        YSJDDanceRecommendModel model = (YSJDDanceRecommendModel) mDataList.get(position);
        // Rows with a model or payload that ObjectHelper rejects are left untouched.
        if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.resultData)) {
            return;
        }

        CourseModel courseModel = model.resultData;
        RoundedImageView ivItemDanceImage = (RoundedImageView) baseViewHolder.getView(R.id.iv_item_dance_image);
        TextView tvItemDanceName = (TextView) baseViewHolder.getView(R.id.tv_item_dance_name);
        TextView tvItemDanceDescription = (TextView) baseViewHolder.getView(R.id.tv_item_dance_description);
        TextView tvItemDancePeopleNum = (TextView) baseViewHolder.getView(R.id.tv_item_dance_people_num);
        TextView tvItemDanceDifficulty = (TextView) baseViewHolder.getView(R.id.tv_item_dance_difficulty);
        TextView tvItemDanceDuration = (TextView) baseViewHolder.getView(R.id.tv_item_dance_duration);
        TextView tvItemDanceKcal = (TextView) baseViewHolder.getView(R.id.tv_item_dance_kcal);
        ImageView ivItemDanceVip = (ImageView) baseViewHolder.getView(R.id.iv_item_dance_vip);
        ImageView ivItemDanceUnlock = (ImageView)  baseViewHolder.getView(R.id.iv_item_dance_unlock);

        // Unlike the search-result adapter, there is no null check on the image; loadPlaceHolder
        // is given the cover drawable to use as its placeholder.
        ImageManager.loadPlaceHolder(mContext, CommonFactory.buildImageUrl(courseModel.image), ivItemDanceImage, R.drawable.ysjd_empty_menu_cover);
        // The name and subtitle are set as plain text, with no HTML parsing.
        tvItemDanceName.setText(courseModel.courseName);
        tvItemDanceDescription.setText(courseModel.subtitle);

        tvItemDanceDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(courseModel.difficulty));
        tvItemDanceDuration.setText(DateHelper.transform(courseModel.danceDuration));
        // The (int) cast drops any fractional part, so 123.7 calories would show as "123kcal".
        tvItemDanceKcal.setText(String.format(Locale.getDefault(), "%dkcal", (int) courseModel.consumedCalories));
        // The ten-thousand-formatted count is concatenated with the completion-count string
        // resource, for example "<count><suffix>".
        tvItemDancePeopleNum.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber(courseModel.completeNumber), mContext.getResources().getString(R.string.ysjd_dance_complete_num)));
        baseViewHolder.itemView.setOnClickListener(v -> {
            // The filter is keyed by the item view's id, which is the same for every card.
            if (DisplayUtils.isFastDoubleClickNew(v.getId())){
                return;
            }
            if(mListener != null){
                mListener.onItemClick(courseModel);
            }
        });

        // Status 2 shows the unlock badge and status 1 shows the VIP badge. For other statuses on
        // a VIP course, neither view is changed. Non-VIP courses hide both badges.
        if (courseModel.vipCourse) {
            if (courseModel.danceStatus == 2) {
                ivItemDanceUnlock.setVisibility(View.VISIBLE);
                ivItemDanceVip.setVisibility(View.GONE);
            } else if(courseModel.danceStatus == 1){
                ivItemDanceVip.setVisibility(View.VISIBLE);
                ivItemDanceUnlock.setVisibility(View.GONE);
            }
        } else {
            ivItemDanceVip.setVisibility(View.GONE);
            ivItemDanceUnlock.setVisibility(View.GONE);
        }

    }

    public void setItemLister(OnItemListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the list without a null check and redraws every card.
     */
    public void setData(List<YSJDDanceRecommendModel> dataList) {
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_search_dance_card;
    }

    /**
     * Callback that receives the CourseModel of the tapped card.
     */
    public interface  OnItemListener{
        void onItemClick(CourseModel bean);
    }
}
