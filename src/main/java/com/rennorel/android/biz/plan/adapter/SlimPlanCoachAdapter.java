/*
 * Binds coach cards for the plan's coach picker and keeps a single selection among them. Each card
 * shows the price tip as HTML, an avatar with a default image, the introduction and name, and a
 * nested three-column grid of tags backed by SlimPlanTagAdapter. Only the first row shows the
 * match badge and it becomes the default choice on its first bind. The chosen coach is held both
 * as a model reference, so rebinding restores the highlight, and as the card view last drawn
 * selected, so a click can clear the old highlight without rebinding.
 */
package com.rennorel.android.biz.plan.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.biz.plan.view.SlimPlanTagItemDecoration;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

/**
 * 智能减脂计划-选择教练-adapter
 */
public class SlimPlanCoachAdapter extends BaseRVAdapter {

    /**
     * Card view currently drawn as selected, cleared when a different card is chosen.
     */
    private View lastSelectView;

    /**
     * Compared by reference, so only the same model instance from the list counts as selected.
     */
    private CoachPlusSubModel selectedModel;

    public SlimPlanCoachAdapter(Context mContext, List mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        CoachPlusSubModel coachPlusSubModel = (CoachPlusSubModel) mDataList.get(position);
        // Entries that ObjectHelper rejects leave the row as it was last bound.
        if (ObjectHelper.isIllegal(coachPlusSubModel)) {
            return;
        }
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        View vCard = (View) holder.getView(R.id.rv_item_info);
        RecyclerView rvTag = (RecyclerView) holder.getView(R.id.rv_tag);
        TextView tvDescription = (TextView) holder.getView(R.id.tv_description);
        ImageView ivAvatar = (ImageView) holder.getView(R.id.iv_avatar);
        TextView tvPriceTip = (TextView) holder.getView(R.id.tv_price_tip);
        View ivMatch = (View) holder.getView(R.id.iv_match);
        View vClickCover = (View) holder.getView(R.id.v_click_cover);

        // Only the first coach shows the match badge; each visibility change is also reported to
        // VdsAgent.
        if (position == 0) {
            ivMatch.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(ivMatch, View.VISIBLE);
        } else {
            ivMatch.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(ivMatch, View.GONE);
        }

        tvPriceTip.setText(Html.fromHtml(coachPlusSubModel.priceTip));
        if (coachPlusSubModel.portraitImage != null) {
            // The context is cast to Activity, so the adapter must be built with an Activity for
            // rows that have a portrait.
            ImageManager.load((Activity) mContext, coachPlusSubModel.portraitImage.url, ivAvatar, R.drawable.avatar_male);
        } else {
            ivAvatar.setImageResource(R.drawable.avatar_male);
        }
        tvDescription.setText(coachPlusSubModel.coachIntroduction);
        // The spacing decoration is added only once per row, since rows are recycled.
        rvTag.setLayoutManager(new GridLayoutManager(mContext, 3));
        if (rvTag.getItemDecorationCount() == 0) {
            rvTag.addItemDecoration(new SlimPlanTagItemDecoration());
        }
        // A new tag adapter is built on every bind from that coach's tag list.
        SlimPlanTagAdapter slimPlanTagAdapter = new SlimPlanTagAdapter(mContext, coachPlusSubModel.tagList);
        rvTag.setAdapter(slimPlanTagAdapter);
        tvName.setText(coachPlusSubModel.coachName);
        // The first coach is selected by default on its first bind; later binds keep the current choice.
        if (selectedModel == null && position == 0) {
            // The default choice is reported to the listener, so setOnSelectListener must be
            // called before row 0 is first bound or that first choice is not reported.
            selectedModel = coachPlusSubModel;
            if (onSelectListener != null) {
                onSelectListener.onSelected(coachPlusSubModel);
            }
        }
        // Recycled rows get their highlight from the model, and the selected row also becomes
        // lastSelectView again.
        if (coachPlusSubModel == selectedModel) {
            vCard.setSelected(true);
            lastSelectView = vCard;
        } else {
            vCard.setSelected(false);
        }

        // A fresh listener is set on every bind so the click refers to this row's card and coach.
        vClickCover.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                SlimPlanCoachAdapter.this.handleCardClick(vCard, coachPlusSubModel);
            }
        });

    }

    /**
     * Notifies the listener first, then moves the highlight; clicking the card that is already
     * selected notifies again but leaves it highlighted.
     */
    private void handleCardClick(View vCard, CoachPlusSubModel coachPlusSubModel) {
        if (onSelectListener != null) {
            onSelectListener.onSelected(coachPlusSubModel);
        }
        selectedModel = coachPlusSubModel;
        vCard.setSelected(true);
        if (lastSelectView != null && lastSelectView != vCard) {
            lastSelectView.setSelected(false);
        }
        lastSelectView = vCard;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_slim_plan_coach;
    }

    private OnSelectListener onSelectListener;

    /**
     * Called with the coach on the default pick and on every card click.
     */
    public interface OnSelectListener {
        void onSelected(CoachPlusSubModel coachPlusSubModel);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
