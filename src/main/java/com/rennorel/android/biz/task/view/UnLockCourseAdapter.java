/*
 * Renders each ScheduleModel as a priced card and keeps one card selected through a parallel list
 * of UnLockCourseInfo flags that the caller owns. Binding reads the flag at the same position to
 * style the card; a tap clears every flag, sets the tapped one and redraws all rows.
 * getSelectCourse walks both lists together and returns the first flagged schedule. infoList must
 * be at least as long as the schedule list, because binding and the tap handler index it by
 * position without a bounds check.
 */
package com.rennorel.android.biz.task.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

/**
 * 课程解锁：可解锁的计划卡片，单选。与舞蹈解锁页（YSJDCourseUnLockAdapter）同一卡片布局和选中规则，
 * 这里的卡片是计划（ScheduleModel）。infoList 按位置给出选中状态，长度与计划列表一致。
 */
public class UnLockCourseAdapter extends BaseRVAdapter<ScheduleModel> {

    private static final String TAG = "UnLockCourseAdapter";

    /**
     * This is the caller's own list instance, so flags set here are visible to the caller and the
     * other way round.
     */
    private final List<UnLockCourseInfo> infoList;

    public UnLockCourseAdapter(Context context, List<ScheduleModel> scheduleList, List<UnLockCourseInfo> infoList) {
        super(context, scheduleList);
        this.infoList = infoList;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_unloack;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        ScheduleModel schedule = mDataList.get(position);
        if (ObjectHelper.isIllegal(schedule)) {
            return;
        }
        RelativeLayout rvItemInfo = holder.getView(R.id.rv_item_info);
        TextView tvCardLabel = holder.getView(R.id.tv_card_label_text);
        TextView tvCourseName = holder.getView(R.id.tv_course_name);
        TextView tvPrice = holder.getView(R.id.tv_course_plan_price);
        TextView tvPriceText = holder.getView(R.id.tv_course_plan_price_text);
        TextView tvOriginPrice = holder.getView(R.id.tv_course_lineation_price);
        TextView tvDayPrice = holder.getView(R.id.tv_course_Single_price);

        tvCourseName.setText(schedule.scheduleName);
        // 价格单位为元
        tvPrice.setText("¥" + NumberFormat.tripZeros(schedule.price));
        // When dayAmount is 0 or less the suffix is empty; 30 days gives "/30天".
        tvPriceText.setText(schedule.dayAmount > 0 ? "/" + schedule.dayAmount + "天" : "");
        // The strikethrough spans the whole string, including the 原价 prefix and the 元 suffix.
        String originPrice = "原价" + NumberFormat.tripZeros(schedule.originPrice) + "元";
        SpannableString originText = new SpannableString(originPrice);
        originText.setSpan(new StrikethroughSpan(), 0, originPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOriginPrice.setText(originText);
        // The per-day price is price divided by dayAmount, to two decimals: 99 over 30 days prints
        // "仅需3.30元/天". dayAmount 0 is skipped so the division never happens with a zero divisor.
        if (schedule.dayAmount > 0) {
            tvDayPrice.setText(String.format("仅需%.2f元/天", schedule.price / schedule.dayAmount));
        } else {
            tvDayPrice.setText("");
        }
        // INVISIBLE rather than GONE keeps the label's space, so cards with and without a label
        // line up.
        if (TextUtils.isEmpty(schedule.scheduleIntensity)) {
            tvCardLabel.setVisibility(View.INVISIBLE);
        } else {
            tvCardLabel.setVisibility(View.VISIBLE);
            tvCardLabel.setText(schedule.scheduleIntensity);
        }

        // Selected cards get the select background and the theme-red price colour; the others get
        // the plain background and black.
        boolean selected = infoList.get(position).isSelected;
        rvItemInfo.setSelected(selected);
        rvItemInfo.setBackgroundResource(selected ? R.drawable.shape_item_unlock_course_select : R.drawable.shape_item_unlock_course);
        int color = mContext.getResources().getColor(selected ? R.color.biz_theme_red : R.color.sup_color_black);
        tvPrice.setTextColor(color);
        tvPriceText.setTextColor(color);

        rvItemInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                LogHelper.i(TAG, "select " + position);
                // Clearing every flag before setting one keeps at most one card selected. Tapping
                // the selected card keeps it selected, whereas HBCreditAdapter toggles it off.
                for (UnLockCourseInfo info : infoList) {
                    info.isSelected = false;
                }
                infoList.get(position).isSelected = true;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 选中的计划，未选中时为 null
     */
    public ScheduleModel getSelectCourse() {
        // The loop is bounded by both list sizes, so lists of different lengths cannot throw here.
        // It returns the first flagged position, or null when no flag is set.
        for (int i = 0; i < infoList.size() && i < mDataList.size(); i++) {
            if (infoList.get(i).isSelected) {
                return mDataList.get(i);
            }
        }
        return null;
    }
}
