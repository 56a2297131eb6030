/*
 * Binds purchasable course cards to a list and tracks which card the user has picked. Products
 * come from productList and selection flags from infoList, matched by index, so both lists must
 * line up. Tapping a card clears every flag, sets its own and rebinds the whole list, after which
 * getSelectCourse returns the chosen product.
 */
package com.rennorel.android.biz.course.justdance;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.task.view.UnLockCourseInfo;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;
import java.util.List;

public class YSJDCourseUnLockAdapter extends BaseRVAdapter {

    /**
     * These point at the price views of the item being bound at that moment; showItemRule reads
     * them right after onBindBaseViewHolder sets them.
     */
    private TextView tvCoursePlanPrice;//现价
    private TextView tvCoursePlanPriceText;//现价单位
    /**
     * Parallel to productList by index; holds each card's isSelected flag.
     */
    private List<UnLockCourseInfo> infoList;
    private List<ProductModel> productList;

    /**
     * Leaves infoList and productList null, so binding, selection and getSelectCourse need the
     * three-argument constructor.
     */
    public YSJDCourseUnLockAdapter(Context context, List list) {
        super(context, list);
    }

    public YSJDCourseUnLockAdapter(Context context, List productList, List<UnLockCourseInfo> infoList) {
        super(context, productList);
        this.productList = productList;
        this.infoList = infoList;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_unloack;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {

        ProductModel dataBean = (ProductModel) mDataList.get(position);
        // Skips binding when ObjectHelper rejects the item, leaving the reused views as they were.
        if (ObjectHelper.isIllegal(dataBean)) {
            return;
        }
        RelativeLayout rvItemInfo = (RelativeLayout) holder.getView(R.id.rv_item_info);
        TextView tvCardLabel = (TextView) holder.getView(R.id.tv_card_label_text);
        TextView tvCourseName = (TextView) holder.getView(R.id.tv_course_name);
        tvCoursePlanPrice = (TextView) holder.getView(R.id.tv_course_plan_price);
        TextView tvCoursePlanPriceSavePrice = (TextView) holder.getView(R.id.tv_course_lineation_price);
        TextView tvUnLockCourseSinglePrice = (TextView) holder.getView(R.id.tv_course_Single_price);
        tvCoursePlanPriceText = (TextView) holder.getView(R.id.tv_course_plan_price_text);

        // The font is loaded from assets on every bind.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "DIN_Alternate_Bold.ttf");
        tvCoursePlanPrice.setTypeface(typeface);

        String priceStr = "";
        // Unit 2 adds a per-month line: price is divided by 1200 (100 for cents, 12 for months),
        // so 36000 shows as 仅需30.00 元/月; any other unit shows an empty line.
        if (dataBean.productUnit == 2) {
            double sinpl = (double) dataBean.price / 1200;
            DecimalFormat df1 = new DecimalFormat("0.00 ");
            priceStr = "仅需" + df1.format(sinpl) + "元/月";
        } else if (dataBean.productUnit == 1) {
            priceStr = "";
        }
        String title = dataBean.productUnitName + "卡";
        // Cents are kept when formatting, so 9990 shows as 99.9.
        String price = "¥" + NumberFormat.tripZeros(dataBean.price / 100.0);
        String oldPlanPrice = "原价" + NumberFormat.tripZeros(dataBean.originPrice / 100.0) + "元/" + dataBean.productUnitName;

        // The strikethrough covers the whole old-price string, prefix and unit included.
        SpannableString oldPriceText = new SpannableString(oldPlanPrice);
        oldPriceText.setSpan(new StrikethroughSpan(), 0, oldPlanPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//中间画线

        tvCourseName.setText(title);
        tvCoursePlanPrice.setText(price);
        tvCoursePlanPriceText.setText("/" + dataBean.productUnitName);
        tvCoursePlanPriceSavePrice.setText(oldPriceText);
        tvUnLockCourseSinglePrice.setText(priceStr);

        // With no tip the label is hidden but keeps its space in the layout.
        if (!TextUtils.isEmpty(dataBean.tip)) {
            tvCardLabel.setText(dataBean.tip);
        } else {
            tvCardLabel.setVisibility(View.INVISIBLE);
            VdsAgent.onSetViewVisibility(tvCardLabel, View.INVISIBLE);
        }
        // Both branches clear the old background before showItemRule applies the selected or
        // unselected shape.
        if (position == 0) {
            rvItemInfo.setBackgroundResource(0);
            showItemRule(position, rvItemInfo);
        } else {
            rvItemInfo.setBackgroundResource(0);
            showItemRule(position, rvItemInfo);
        }
    }

    /**
     * Returns the product at the first selected index, or null when nothing is selected.
     */
    public ProductModel getSelectCourse() {
        for (int i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).isSelected) {
                return productList.get(i);
            }
        }
        return null;
    }

    private void showItemRule(final int position, RelativeLayout rvGiftLabelInfo) {
        // Selected cards get theme-red price text and the selected shape; others get black text
        // and the plain shape.
        if (infoList.get(position).isSelected) {
            tvCoursePlanPrice.setTextColor(BizApplication.getInstance().getResources().getColor(R.color.biz_theme_red));
            tvCoursePlanPriceText.setTextColor(BizApplication.getInstance().getResources().getColor(R.color.biz_theme_red));
            rvGiftLabelInfo.setBackground(BizApplication.getInstance().getDrawable(R.drawable.shape_item_unlock_course_select));
        } else {
            tvCoursePlanPrice.setTextColor(BizApplication.getInstance().getResources().getColor(R.color.sup_color_black));
            tvCoursePlanPriceText.setTextColor(BizApplication.getInstance().getResources().getColor(R.color.sup_color_black));
            rvGiftLabelInfo.setBackground(BizApplication.getInstance().getDrawable(R.drawable.shape_item_unlock_course));
        }
        // The cast needs both shape drawables to be gradient shapes; their corner radius is set
        // here to 12 dp.
        GradientDrawable bg = (GradientDrawable) rvGiftLabelInfo.getBackground();
        bg.setCornerRadius(DisplayUtils.dp2px(mContext, 12));

        // position is captured when the item is bound and used as the index into infoList on
        // click.
        rvGiftLabelInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                LogHelper.i("UnLockCourseAdapter", "setOnClickListener");
                // Loops over mDataList's size but indexes infoList, so infoList must be at least
                // as long.
                for (int i = 0; i < mDataList.size(); i++) {
                    UnLockCourseInfo info = infoList.get(i);
                    info.isSelected = false;
                    LogHelper.i("UnLockCourseAdapter", "" + info.isSelected);
                }
                infoList.get(position).isSelected = true;
                // Rebinding every item redraws colours and backgrounds for the new selection.
                notifyDataSetChanged();
            }
        });
    }
}
