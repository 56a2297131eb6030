/*
 * Binds dance-menu search results into rows of the shared item_search_result layout.
 * onBindBaseViewHolder reads one YSJDSearchDanceMenuResultModel per position and fills the cover,
 * name, completion count and summary line from its resultData. A tap on the row opens
 * YSJDCourseMenuDetailActivity for that menu's id. addData swaps in a whole new list and redraws
 * every row.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchDanceMenuResultModel;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;

import java.util.List;

public class YSJDSearchDanceMenuResultAdapter extends BaseRVAdapter {

    /**
     * Stored from the constructor; none of the methods shown here read it.
     */
    private int mSearchType;

    public YSJDSearchDanceMenuResultAdapter(Context context, List dataList, int searchType) {
        super(context, dataList);
        this.mSearchType = searchType;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {

        // Each list element must be a YSJDSearchDanceMenuResultModel or the cast throws. When
        // ObjectHelper rejects the model or its resultData, no view is touched, so the row keeps
        // whatever it showed before.
        YSJDSearchDanceMenuResultModel danceMenumodel = (YSJDSearchDanceMenuResultModel) mDataList.get(position);
        if (ObjectHelper.isIllegal(danceMenumodel) || ObjectHelper.isIllegal(danceMenumodel.resultData)) {
            return;
        }

        RelativeLayout rlItem = (RelativeLayout) baseViewHolder.getView(R.id.rl_item);
        ImageView ivCourseImg = (ImageView) baseViewHolder.getView(R.id.iv_course_img);
        TextView tvCourseName = (TextView) baseViewHolder.getView(R.id.tv_course_name);
        TextView tvCourseCompleteNum = (TextView) baseViewHolder.getView(R.id.tv_course_complete_num);
        // YSJDSearchDanceResultAdapter uses the same layout, so this adapter explicitly shows the
        // count and introduction views it fills.
        tvCourseCompleteNum.setVisibility(View.VISIBLE);

        TextView tvDanceMenuIntroduction = (TextView) baseViewHolder.getView(R.id.tv_dance_menu_introduction);
        tvDanceMenuIntroduction.setVisibility(View.VISIBLE);

        // Both the image object and its url must be non-null to load. Otherwise the empty-menu
        // cover is set, which also replaces any image left on a recycled row.
        if (danceMenumodel.resultData.danceMenuImage != null && danceMenumodel.resultData.danceMenuImage.url != null) {
            ImageManager.load(mContext, danceMenumodel.resultData.danceMenuImage.url, ivCourseImg);
        } else {
            ivCourseImg.setImageResource(R.drawable.ysjd_empty_menu_cover);
        }

        // The name is rendered as HTML through Html.fromHtml. An empty name sets "" so a recycled
        // row does not keep an older title.
        if (!TextUtils.isEmpty(danceMenumodel.resultData.danceMenuName)) {
            tvCourseName.setText(Html.fromHtml(danceMenumodel.resultData.danceMenuName));
        } else {
            tvCourseName.setText("");
        }

        // danceCount is narrowed with an (int) cast before CommonFactory formats it.
        tvCourseCompleteNum.setText(CommonFactory.getConvertTenThousandNumber((int) danceMenumodel.resultData.danceCount));
        // The resource format string receives danceNumber and danceMenuTotalCalorie in that order,
        // and the duration is then appended in parentheses. For example, a formatted "X" with
        // duration D gives "X (D)".
        tvDanceMenuIntroduction.setText(String.format(mContext.getResources().getString(R.string.ysjd_search_dance_menu_text), danceMenumodel.resultData.danceNumber, danceMenumodel.resultData.danceMenuTotalCalorie)
                +" (" + danceMenumodel.resultData.danceMenuDuration +")");

        rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlItem.getId())) {
                    return;
                }

                YSJDCourseMenuDetailActivity.start(mContext, danceMenumodel.resultData.danceMenuId);
            }
        });
    }

    /**
     * Replaces the list by reference instead of appending to it. A null list is ignored and leaves
     * the current rows unchanged.
     */
    public void addData(List<YSJDSearchDanceMenuResultModel> dataList) {
        if(dataList == null){
            return;
        }
        this.mDataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_search_result;
    }
}
