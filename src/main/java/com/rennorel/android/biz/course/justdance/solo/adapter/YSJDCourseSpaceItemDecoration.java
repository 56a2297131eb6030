/*
 * Adds a 1dp right inset to items at even adapter positions, which leaves a thin gap between the
 * two items of each row.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.DisplayUtils;

public class YSJDCourseSpaceItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view with no adapter position gives -1, and -1 % 2 is -1 in Java, so that view gets no
        // inset.
        int position = parent.getChildAdapterPosition(view);
        //每行两个，给偶数位置（左侧）的一项设置右边距
        if (position % 2 == 0) {
            outRect.right = DisplayUtils.dp2px(BizApplication.getInstance(), 1f);
        }
    }
}
