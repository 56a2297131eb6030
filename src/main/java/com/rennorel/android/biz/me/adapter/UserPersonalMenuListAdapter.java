/*
 * Binds a list of DanceMenuModel items into dance menu cards, each showing a cover image, title,
 * completion count, calories and a private marker. BaseRVAdapter supplies the item layout and
 * holders, and onBindBaseViewHolder fills one card per position. Row clicks go to the
 * OnItemListener registered through setItemLister. updateData swaps the backing list and redraws
 * every row.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Locale;

/**
 * The base adapter is used as a raw type, so each item is cast to DanceMenuModel when bound.
 */
public class UserPersonalMenuListAdapter extends BaseRVAdapter {

    public interface OnItemListener {
        void onItemClick(DanceMenuModel danceMenuModel);
    }

    private OnItemListener mListener;

    public UserPersonalMenuListAdapter(Context context, List<DanceMenuModel> dataList) {
        super(context, dataList);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_user_personal_dance_menu_card;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, int position) {
        // A list holding any other type fails here with a ClassCastException.
        final DanceMenuModel danceMenuModel = (DanceMenuModel) mDataList.get(position);

        // Returns before any view is touched when ObjectHelper.isIllegal rejects the item.
        if (ObjectHelper.isIllegal(danceMenuModel)) {
            return;
        }

        LinearLayout llItem = (LinearLayout) holder.getView(R.id.ll_item);

        RoundedImageView imageView = (RoundedImageView) holder.getView(R.id.iv_item_dance_menu_image);
        TextView tvDanceMenuName = (TextView) holder.getView(R.id.tv_item_dance_menu_title);
        ImageView menuPrivateImg = (ImageView) holder.getView(R.id.iv_item_dance_menu_private);

        TextView completeNumTv = (TextView) holder.getView(R.id.tv_item_dance_menu_people_num);
        TextView kcalTv = (TextView) holder.getView(R.id.tv_item_dance_menu_kcal);

        // The URL is built from danceMenuImage by CommonFactory, and the empty-menu cover is
        // passed as the placeholder.
        ImageManager.loadPlaceHolder((Context) mContext,
                CommonFactory.buildImageUrl(danceMenuModel.danceMenuImage),
                imageView, R.drawable.ysjd_empty_menu_cover);

        tvDanceMenuName.setText(danceMenuModel.danceMenuName);

        // danceCount is narrowed to int before CommonFactory shortens it, and the completion
        // suffix from resources is appended directly after it.
        completeNumTv.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber((int)danceMenuModel.danceCount), mContext.getResources().getString(R.string.ysjd_dance_complete_num)));
        // The %d pattern needs danceMenuTotalCalorie to be an integral type; a float or double
        // field would throw IllegalFormatConversionException here.
        kcalTv.setText(String.format(Locale.getDefault(), "%dkcal", danceMenuModel.danceMenuTotalCalorie));
        // The listener is read when the click happens, not when the row is bound, so a listener
        // set after binding still receives clicks.
        holder.itemView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Clicks are ignored until setItemLister has been called, and they are also ignored
            // while DisplayUtils reports a fast repeat for this view id.
            if (mListener != null && !DisplayUtils.isFastDoubleClickNew(holder.itemView.getId())) {
                mListener.onItemClick(danceMenuModel);
            }
        });
        // Both branches set both views, so a recycled card never keeps the state of the menu it
        // showed before. hidden equal to 0 shows the private icon and hides the count; any other
        // value does the reverse.
        if (danceMenuModel.hidden == 0) {
            menuPrivateImg.setVisibility(View.VISIBLE);
            completeNumTv.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(completeNumTv, View.GONE);
        } else {
            menuPrivateImg.setVisibility(View.GONE);
            completeNumTv.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(completeNumTv, View.VISIBLE);
        }

    }


    public void setItemLister(OnItemListener itemListener) {
        this.mListener = itemListener;
    }

    /**
     * Keeps the caller's list reference and redraws all rows, so later changes the caller makes to
     * that list show up on the next bind.
     */
    public void updateData(List<DanceMenuModel> dataList) {
        this.mDataList = dataList;
        notifyDataSetChanged();
    }
}
