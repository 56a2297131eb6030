/*
 * Gives every item in a RecyclerView the same spacing: 4dp on the left and right and 8dp below,
 * converted to pixels through the application context.
 */
package com.rennorel.android.biz.plan.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.thirdparty.log.AliLogManager;

/**
 * 瘦身计划教练列表 教练接口【标签】 item Decoration
 */
public class SlimPlanTagItemDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = SlimPlanTagItemDecoration.class.getSimpleName();

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The adapter position is only logged at error level and does not change the offsets; it
        // is -1 when the view has no adapter position.
        int position = parent.getChildAdapterPosition(view);
        AliLogManager.loge(TAG , "position " + position);

        outRect.left = DisplayUtils.dp2px(BizApplication.getInstance() , 4);
        outRect.right = DisplayUtils.dp2px(BizApplication.getInstance() , 4);
        outRect.bottom = DisplayUtils.dp2px(BizApplication.getInstance() , 8);
    }
}
