/*
 * Shows recommended dance menus as cards when a search finds nothing. Each position holds a
 * YSJDDanceMenuRecommendModel whose DanceMenuModel supplies the cover, title, completion count and
 * total calories. Taps go to an OnItemListener set with setItemLister, and setData replaces the
 * list and redraws it.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDDanceMenuRecommendModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Locale;

public class YSJDSearchNothingDanceMenuAdapter extends BaseRVAdapter {
    
    private static final String TAG = "YSJDSearchNothingDanceMenuAdapter";
    /**
     * While this is null, taps on cards do nothing.
     */
    private OnItemListener mListener;

    public YSJDSearchNothingDanceMenuAdapter(Context context,  List<YSJDDanceMenuRecommendModel> dataList) {
        super(context, dataList);
    }
    
    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {

        YSJDDanceMenuRecommendModel model = (YSJDDanceMenuRecommendModel) mDataList.get(position);
        // When ObjectHelper rejects the model or its resultData, the row's views are left
        // unchanged.
        if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.resultData)) {
            return;
        }

        DanceMenuModel danceMenuModel = model.resultData;
        RoundedImageView ivItemDanceMenuImage = (RoundedImageView) baseViewHolder.getView(R.id.iv_item_dance_menu_image);
        TextView tvItemDanceMenuTitle = (TextView) baseViewHolder.getView(R.id.tv_item_dance_menu_title);
        TextView tvItemDanceMenuPeopleNum = (TextView) baseViewHolder.getView(R.id.tv_item_dance_menu_people_num);
        TextView tvItemDanceMenuKcal = (TextView) baseViewHolder.getView(R.id.tv_item_dance_menu_kcal);

        ImageManager.loadPlaceHolder(mContext, CommonFactory.buildImageUrl(danceMenuModel.danceMenuImage), ivItemDanceMenuImage, R.drawable.ysjd_empty_menu_cover);
        tvItemDanceMenuTitle.setText(danceMenuModel.danceMenuName);
        // danceCount is narrowed to int and then suffixed with the completion-count string
        // resource.
        tvItemDanceMenuPeopleNum.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber((int) danceMenuModel.danceCount), mContext.getResources().getString(R.string.ysjd_dance_complete_num)));
        // The %d conversion requires danceMenuTotalCalorie to be an integral type; no cast is
        // applied here.
        tvItemDanceMenuKcal.setText(String.format(Locale.getDefault(), "%dkcal", danceMenuModel.danceMenuTotalCalorie));

        // Unlike the dance card adapter, taps here are not passed through
        // DisplayUtils.isFastDoubleClickNew.
        baseViewHolder.itemView.setOnClickListener(v -> {
            if(mListener != null){
                mListener.onItemClick(danceMenuModel);
            }
        });

    }

    public void setItemLister(OnItemListener listener) {
        this.mListener = listener;
    }

    /**
     * Replaces the list reference without a null check.
     */
    public void setData(List<YSJDDanceMenuRecommendModel> dataList) {
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_search_dance_menu_card;
    }

    /**
     * Callback that receives the DanceMenuModel of the tapped card.
     */
    public interface  OnItemListener{
        void onItemClick(DanceMenuModel bean);
    }
}
