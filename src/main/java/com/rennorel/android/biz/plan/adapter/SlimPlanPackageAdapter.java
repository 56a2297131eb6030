/*
 * Binds the product cards of the coach step and keeps a single selection by position, with the
 * first card selected by default. Each card shows name, bottom tip, an optional tip, a
 * struck-through original price and the price in the bundled DIN font. Binding the selected row
 * and clicking any row both report the product to the listener, and lastSelectView lets a click
 * clear the old highlight without rebinding.
 */
package com.rennorel.android.biz.plan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.Locale;

/**
 * 智能减脂计划-选择教练-月卡包月卡年卡展示-选择-adapter
 */
public class SlimPlanPackageAdapter extends BaseRVAdapter {

    private View lastSelectView;

    /**
     * Adapter position of the chosen product; 0 makes the first card the default.
     */
    private int selectedPosition = 0;

    public SlimPlanPackageAdapter(Context mContext, List mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        ProductModel productModel = (ProductModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(productModel)) {
            return;
        }
        // The font is loaded from assets on every bind.
        Typeface mTypeFaceDIN = Typeface.createFromAsset(mContext.getAssets(), "DIN_Alternate_Bold.ttf");
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        TextView tvPrice = (TextView) holder.getView(R.id.tv_price);
        TextView tvOriginPrice = (TextView) holder.getView(R.id.tv_origin_price);
        View vCard = (View) holder.getView(R.id.cv_item);
        TextView tvTip = (TextView) holder.getView(R.id.tv_tip);
        TextView tvDescription = (TextView) holder.getView(R.id.tv_description);

        String description = productModel.productCardBottomTip;
        tvDescription.setText(description);
        // The tip label is hidden when the tip is null or empty and shown with its text otherwise.
        if (TextUtils.isEmpty(productModel.tip)) {
            tvTip.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(tvTip, View.GONE);
        } else {
            tvTip.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(tvTip, View.VISIBLE);
            tvTip.setText(productModel.tip);
        }
        // Binding the selected position marks it as selected and notifies the listener again.
        if (position == selectedPosition) {
            // The listener can fire again each time the selected row is redrawn, so it may receive
            // the same product several times.
            vCard.setSelected(true);
            lastSelectView = vCard;
            if (onSelectListener != null) {
                onSelectListener.onSelected(productModel);
            }
        } else {
            vCard.setSelected(false);
        }
        // The listener keeps the position from bind time and records it as the new selection.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                selectedPosition = position;
                if (onSelectListener != null) {
                    onSelectListener.onSelected(productModel);
                }
                vCard.setSelected(true);
                if (lastSelectView != null && lastSelectView != vCard) {
                    lastSelectView.setSelected(false);
                }
                lastSelectView = vCard;
            }
        });

        // The original price is divided by 100 before display; the strikethrough spans the whole
        // string, label included.
        String strPriceShow = "原价¥" + productModel.originPrice / 100;
        SpannableString spanStr = new SpannableString(strPriceShow);
        StrikethroughSpan span = new StrikethroughSpan();
        spanStr.setSpan(span, 0, strPriceShow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOriginPrice.setText(spanStr);
        // Price is in hundredths: 3000 is shown as "¥30" and 1990 as "¥19.90".
        tvPrice.setTypeface(mTypeFaceDIN);
        // Whole amounts are shown without a fraction, others with two decimals.
        tvPrice.setText(productModel.price % 100 == 0
                ? String.format(Locale.getDefault(), "¥%d", productModel.price / 100)
                : String.format(Locale.getDefault(), "¥%.2f", productModel.price / 100.0));
        tvName.setText(productModel.productName);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_slim_plan_package;
    }

    private OnSelectListener onSelectListener;

    /**
     * Called with the product on every bind of the selected row and on every click.
     */
    public interface OnSelectListener {
        void onSelected(ProductModel productModel);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
