/*
 * Binds each tag string of a coach into a single text label, using the item_slim_plan_tag layout.
 * Instances are created per coach row by SlimPlanCoachAdapter with that coach's tag list, and the
 * list is cast to String on every bind.
 */
package com.rennorel.android.biz.plan.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ObjectHelper;

import java.util.List;

/**
 * 智能减脂计划-选择教练-tagadapter
 */
public class SlimPlanTagAdapter extends BaseRVAdapter {

    public SlimPlanTagAdapter(Context mContext, List mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        String tagString = (String) mDataList.get(position);
        // Tags that ObjectHelper rejects leave the label with whatever a recycled row showed
        // before.
        if (ObjectHelper.isIllegal(tagString)) {
            return;
        }
        TextView tvTag = (TextView) holder.getView(R.id.tv_tag);
        tvTag.setText(tagString);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_slim_plan_tag;
    }
}
