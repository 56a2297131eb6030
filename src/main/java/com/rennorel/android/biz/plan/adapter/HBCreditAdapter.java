/*
 * Lists Huabei instalment options as single-choice rows; tapping the selected row clears the
 * choice. The selection is kept only as a position. getSelectHBCreditNum turns the selected row's
 * text into an instalment count by finding the first number followed by 期.
 */
package com.rennorel.android.biz.plan.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.plan.model.HBCreditInfo;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 花呗分期选项：每项一条分期说明（如 "3期 每期¥33.30"），单选，再点一次取消。
 */
public class HBCreditAdapter extends BaseRVAdapter<HBCreditInfo> {

    /**
     * Digits, optional whitespace, then 期; group 1 is the count. "3期 每期¥33.30" gives 3, and "12 期"
     * gives 12.
     */
    private static final Pattern NUM_PATTERN = Pattern.compile("(\\d+)\\s*期");

    /**
     * -1：未选择分期
     */
    private int selectPosition = -1;

    public HBCreditAdapter(Context context, List<HBCreditInfo> dataList) {
        super(context, dataList);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_hb_credit;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        HBCreditInfo info = mDataList.get(position);
        if (ObjectHelper.isIllegal(info)) {
            return;
        }
        TextView tvContent = holder.getView(R.id.tv_hb_credit_content);
        tvContent.setText(info.content);
        // Only the row at selectPosition is drawn selected. The click listener captures the
        // position it was bound with.
        tvContent.setSelected(position == selectPosition);
        tvContent.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The tap toggles: tapping the selected position sets -1, and any other position
                // becomes the selection. notifyDataSetChanged redraws every row, so the old
                // selection clears.
                selectPosition = selectPosition == position ? -1 : position;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 选中的分期期数，未选择（或说明里没有期数）时为 -1
     */
    public int getSelectHBCreditNum() {
        // Guards against a stale position after the list has shrunk.
        if (selectPosition < 0 || selectPosition >= mDataList.size()) {
            return -1;
        }
        HBCreditInfo info = mDataList.get(selectPosition);
        if (info == null || info.content == null) {
            return -1;
        }
        Matcher matcher = NUM_PATTERN.matcher(info.content);
        // Text without a number gives -1, the same result as no selection.
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }
}
