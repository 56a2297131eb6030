/*
 * Binds the user's dance-menu cards on top of BaseRVAdapter. Card holders show image, title,
 * completion count, kcal and a private marker, and a tap opens the menu through
 * OnItemListener.onItemClick. Any other holder uses the create-menu layout returned for both the
 * empty and footer states, and a tap on it calls onCreateMenu. Both click paths drop fast repeat
 * taps using DisplayUtils.isFastDoubleClickNew. updateData swaps the list and redraws every row.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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

public class UserCenterBuiltMenuListAdapter extends BaseRVAdapter {

    private OnItemListener mListener;

    public UserCenterBuiltMenuListAdapter(Context context, List<DanceMenuModel> list) {
        super(context, list);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseViewHolder) {
            onBindBaseViewHolder((BaseViewHolder) holder, position);
        } else {
            // The listener is checked at bind time here, so setItemLister must run before these
            // holders bind, or the create-menu view gets no click handler.
            if (mListener != null) {
                holder.itemView.setOnClickListener(v -> {
                    VdsAgent.lambdaOnClick(v);
                    if (DisplayUtils.isFastDoubleClickNew(v.getId()))
                        return;
                    mListener.onCreateMenu();
                });
            }
        }
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        DanceMenuModel model = (DanceMenuModel) mDataList.get(position);
        // Entries rejected by ObjectHelper.isIllegal are skipped without binding any view.
        if (ObjectHelper.isIllegal(model))
            return;

        LinearLayout itemlayout = (LinearLayout) holder.getView(R.id.ll_item);
        RoundedImageView imageView = (RoundedImageView) holder.getView(R.id.iv_item_dance_menu_image);
        TextView titleView = (TextView) holder.getView(R.id.tv_item_dance_menu_title);
        ImageView privateView = (ImageView) holder.getView(R.id.iv_item_dance_menu_private);
        TextView peopleNumView = (TextView) holder.getView(R.id.tv_item_dance_menu_people_num);
        TextView kcalView = (TextView) holder.getView(R.id.tv_item_dance_menu_kcal);
        ImageManager.loadPlaceHolder((Context)mContext, CommonFactory.buildImageUrl(model.danceMenuImage), imageView, R.drawable.ysjd_empty_menu_cover);
        titleView.setText(model.danceMenuName);
        // The completion count is truncated to int, passed through getConvertTenThousandNumber,
        // and then followed by the ysjd_dance_complete_num string.
        peopleNumView.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber((int)model.danceCount), mContext.getResources().getString(R.string.ysjd_dance_complete_num)));
        kcalView.setText(String.format(Locale.getDefault(), "%dkcal", model.danceMenuTotalCalorie));


        holder.itemView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Unlike the create-menu view, the card's listener is read at click time, so it can be
            // set after binding.
            if (mListener != null) {
                if (DisplayUtils.isFastDoubleClickNew(holder.itemView.getId()))
                return;
                mListener.onItemClick(model);
            }
        });

        // hidden == 0 marks the menu as private: the private icon shows and the people count is
        // hidden. Any other value does the reverse. Only the count's visibility change is reported
        // to VdsAgent.
        if (model.hidden == 0) {
            privateView.setVisibility(View.VISIBLE);
            peopleNumView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(peopleNumView, View.GONE);
        } else {
            privateView.setVisibility(View.GONE);
            peopleNumView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(peopleNumView, View.VISIBLE);
        }
    }

    @Override
    public int getEmptyLayout() {
        // The empty and footer states return the same create-menu layout.
        return R.layout.layout_user_create_menu;
    }

    @Override
    public int getFootLayout() {
        return R.layout.layout_user_create_menu;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_user_personal_dance_menu_card;
    }

    public void setItemLister(OnItemListener lister) {
        this.mListener = lister;
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void updateData(List<DanceMenuModel> list) {
        this.mDataList = list;
        notifyDataSetChanged();
    }

    public interface OnItemListener {
        void onItemClick(DanceMenuModel model);
        void onCreateMenu();
    }
}
