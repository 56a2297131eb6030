/*
 * Binds option strings to rows, gives one chosen row its own color and reports taps by position
 * through OptationItemClickListener. setSpecialTextColor stores the color and row, then rebinds
 * every row so the change shows.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.List;

/**
 * ChooseFunctionDialog 的选项列表：每行一个文字选项，点击回调其位置；
 * setSpecialTextColor 给某一行换颜色（如“删除”标红）。
 */
public class ChooseFunctionAdapter extends BaseRVAdapter<String> {

    private OptationItemClickListener mListener;
    /**
     * -1 means no row is special, so every row uses black.
     */
    private int mSpecialTextColorPosition = -1;
    private int mSpecialTextColor;

    public ChooseFunctionAdapter(Context context, List<String> dataList) {
        super(context, dataList);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_choose_function;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        TextView tvOption = holder.getView(R.id.tv_optation);
        tvOption.setText(mDataList.get(position));
        // Every bind sets the color, so a recycled view that once held the special row returns to
        // black.
        if (position == mSpecialTextColorPosition) {
            tvOption.setTextColor(mSpecialTextColor);
        } else {
            tvOption.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        View vDivider = holder.getView(R.id.v_divider);
        // Only the last row hides its divider.
        vDivider.setVisibility(position == mDataList.size() - 1 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (mListener != null) {
                // Passes the position captured when this row was bound.
                mListener.onItemClick(position);
            }
        });
    }

    /**
     * 颜色串按 Color.parseColor 解析（如 "#ff5c4d"），解析不了则不变色。
     */
    public void setSpecialTextColor(int position, String color) {
        try {
            mSpecialTextColor = Color.parseColor(color);
            mSpecialTextColorPosition = position;
        } catch (IllegalArgumentException e) {
            // A bad color string clears the special row, so an earlier colored row returns to
            // black as well.
            mSpecialTextColorPosition = -1;
        }
        notifyDataSetChanged();
    }

    public void setOptationItemClickListener(OptationItemClickListener listener) {
        mListener = listener;
    }

    public interface OptationItemClickListener {
        void onItemClick(int position);
    }
}
