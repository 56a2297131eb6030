/*
 * Shows a list of course models as items with a circular cover image and a mask, treating exactly
 * one position as selected and hiding only that item's mask. Tapping a cover stores that position,
 * redraws every item so the masks update, and then passes the position to the registered listener.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.Objects;

public class YSLNReplaceDanceRVAdapter extends BaseRVAdapter<CourseModel> {

    /**
     * Starts at 0, so the first item shows as selected until a tap or the setter changes it.
     */
    private int selectedPosition = 0;
    /**
     * Holds the views of the most recently bound item only, since each bind overwrites them.
     */
    private ImageView ivItemCover;
    private ImageView ivItemMask;
    private OnItemClick mOnItemClick;

    public YSLNReplaceDanceRVAdapter(Context context, List<CourseModel> list) {
        super(context, list);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, final int position) {

        CourseModel courseModel = mDataList.get(position);
        ivItemCover = (ImageView) holder.getView(R.id.iv_item_ysln_dance_cover);
        ivItemMask = (ImageView) holder.getView(R.id.iv_item_ysln_dance_mask);

        // The cover is loaded only when the model and its image are present and the url is
        // non-empty.
        if (courseModel != null && courseModel.image != null && !TextUtils.isEmpty(courseModel.image.url)) {
            ImageManager.loadCircle(Objects.requireNonNull(mContext), courseModel.image.url, ivItemCover, R.drawable.ysca_holder_catagory);
        }

        //点击事件
        ivItemCover.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The position here is the one captured when the item was bound.
                selectedPosition = position;
                // Rebinding all items brings back the old selection's mask and hides the new
                // one's.
                notifyDataSetChanged();
                mOnItemClick.onClick(selectedPosition);
            }
        });

        //选中状态
        if (position == selectedPosition) {
            ivItemMask.setVisibility(View.GONE);
        } else {
            ivItemMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnItemClick(OnItemClick listener) {
        mOnItemClick = listener;
    }

    /**
     * Masks are not redrawn here, so the caller must refresh the list to see the change.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysln_replace_dance;
    }

}
