/*
 * Binds leaderboard rows from BillboardItemModel: rank number, user name with an optional VIP
 * badge, integer score and avatar. Ranks 1 to 3 get a black badge background, white text and the
 * user divider; other ranks get no background, gray text and the other divider. The VIP drawable
 * and its padding are loaded once in the constructor and shared by all rows. Tapping the user area
 * passes the userId to OnUserNickListener when one is set.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.BillboardItemModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class YSJDRankItemAdapter extends BaseRVAdapter {

    private OnUserNickListener mListener;

    /**
     * Loaded once and shared by every row; it is drawn at its intrinsic size to the right of the
     * name.
     */
    private final Drawable vipDrawable;
    private final int vipDrawablePadding;

    public YSJDRankItemAdapter(Context context, List list) {
        super(context, list);
        this.vipDrawable = ResourcesCompat.getDrawable(mContext.getResources(),
                R.drawable.icon_ysjd_vip_small_logo,
                null);
        // 4dp converted to pixels once, using the context's display density.
        this.vipDrawablePadding = DisplayUtils.dp2px(mContext, 4);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_rank;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull final BaseViewHolder holder, int position) {
        final BillboardItemModel model = (BillboardItemModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) return;

        RelativeLayout rvItemRank = (RelativeLayout) holder.getView(R.id.rv_item_rank);

        TextView tvItemRankNum = (TextView) holder.getView(R.id.tv_item_rank_num);
        TextView tvItemRankName = (TextView) holder.getView(R.id.tv_item_rank_name);
        TextView tvItemRankScore = (TextView) holder.getView(R.id.tv_item_rank_score);
        LinearLayout llItemRankUser = (LinearLayout) holder.getView(R.id.ll_item_rank_user);
        RoundedImageView ivItemRankImg = (RoundedImageView) holder.getView(R.id.iv_item_rank_img);

        View vEditDividerWeight = holder.getView(R.id.v_edit_divider_weight);
        View vEditDividerWeightUser = holder.getView(R.id.v_edit_divider_weight_user);


        // The DIN font is loaded from assets on every bind and applied to both the score and the
        // rank number.
        Typeface typeDin =
                Typeface.createFromAsset(mContext.getAssets(), "DIN_Alternate_Bold.ttf");
        tvItemRankScore.setTypeface(typeDin);
        tvItemRankNum.setTypeface(typeDin);

        // String.valueOf turns a null userName into the text "null".
        tvItemRankName.setText(String.valueOf(model.userName));
        // The int cast drops any fraction, so a score of 98.7 shows as "98".
        tvItemRankScore.setText(String.valueOf((int) model.score));

        tvItemRankNum.setText(String.valueOf(model.rank));
        tvItemRankNum.setTextSize(12);

        // Only ranks 1, 2 and 3 get the highlighted style; rank 0 or a negative rank falls to the
        // plain style.
        if (model.rank <= 3 && model.rank >= 1) {

            tvItemRankNum.setBackgroundResource(R.drawable.item_rank_num_bg_black);
            tvItemRankNum.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
            vEditDividerWeight.setVisibility(View.GONE);
            vEditDividerWeightUser.setVisibility(View.VISIBLE);

        } else {

            // Resource 0 clears the background, so a recycled holder loses the badge of a
            // top-three row.
            tvItemRankNum.setBackgroundResource(0);
            tvItemRankNum.setTextColor(mContext.getResources().getColor(R.color.sup_color_gray3));
            vEditDividerWeight.setVisibility(View.VISIBLE);
            vEditDividerWeightUser.setVisibility(View.GONE);

        }

        // A missing picture or url falls back to the default avatar; the load path casts mContext
        // to Activity.
        if (model.profilePicture != null && model.profilePicture.url != null) {
            ImageManager.load((Activity) mContext, CommonFactory.buildImageUrl(model.profilePicture), ivItemRankImg);
        } else {
            ivItemRankImg.setImageResource(R.drawable.avatar_male);
        }


        if (model.dancePrivilege) {
            tvItemRankName.setCompoundDrawablesWithIntrinsicBounds(null,
                    null,
                    vipDrawable,
                    null);
            tvItemRankName.setCompoundDrawablePadding(vipDrawablePadding);
        } else
            tvItemRankName.setCompoundDrawablesWithIntrinsicBounds(null,
                    null,
                    null,
                    null);
        llItemRankUser.setOnClickListener(view -> {
            // The tap is ignored when no listener is set; the lambda reports the userId of the
            // model bound to this row.
            if (mListener != null) {
                mListener.onUserNickClick(model.userId);
            }
        });
    }

    public void setUserNickListener(OnUserNickListener listener) {
        this.mListener = listener;
    }

    public interface OnUserNickListener {
        void onUserNickClick(int userId);
    }
}
