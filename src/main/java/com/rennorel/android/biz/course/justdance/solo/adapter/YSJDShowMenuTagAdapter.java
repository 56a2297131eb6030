/*
 * Renders a list of DanceMenuTagModel labels, one TextView per tag. It converts a 16dp right
 * margin to pixels once in the constructor and applies it to every tag view while binding.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.model.DanceMenuTagModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;

import java.util.List;

public class YSJDShowMenuTagAdapter extends BaseRVAdapter<DanceMenuTagModel>{

    /**
     * Holds pixels, not dp. It is set in the constructor, and the bind step skips margin changes
     * while the value is 0.
     */
    private int mTagMarginRight = 0;

    public YSJDShowMenuTagAdapter(Context context, List<DanceMenuTagModel> needShowTagList) {
        super(context, needShowTagList);
        // dp2px scales 16dp by the screen density, so on a density-2.0 screen the margin is 32px.
        this.mTagMarginRight = DisplayUtils.dp2px(context, 16.0F);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {

        // There is no null check, so every element in the list must be non-null.
        DanceMenuTagModel danceMenuTag = mDataList.get(position);

        TextView tagView = (TextView) baseViewHolder.getView(R.id.tv_menu_tag);
        tagView.setText(danceMenuTag.labelName);

        if (mTagMarginRight != 0){
            // This cast assumes the tag TextView sits inside a RelativeLayout in
            // layout_ysjd_menu_tag_item.
            RelativeLayout.LayoutParams tagLayoutParams = (RelativeLayout.LayoutParams) tagView.getLayoutParams();
            tagLayoutParams.rightMargin = mTagMarginRight;
            // Setting the params again makes the view use the changed margin.
            tagView.setLayoutParams(tagLayoutParams);
        }
    }

    @Override
    public int getItemLayout() {
        return R.layout.layout_ysjd_menu_tag_item;
    }
}
