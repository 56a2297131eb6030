/*
 * A NestedScrollView whose measured height is capped at 270 dp converted to pixels. Shorter
 * content keeps its own height, and the width is never changed.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.rennorel.android.core.DisplayUtils;

public class YSJDAddDanceAtMostScrollView extends NestedScrollView {
    public YSJDAddDanceAtMostScrollView(@NonNull Context context) {
        super(context);
    }

    public YSJDAddDanceAtMostScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public YSJDAddDanceAtMostScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 限制View最大高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is measured normally first, so the cap only trims a larger result; for example,
        // 1200 px of content against an 810 px limit is set to 810.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredHeight() > getMaxHeight()) {
            setMeasuredDimension(getMeasuredWidth(), getMaxHeight());
        }
    }

    /**
     *
     * @return 最大高度为多少
     */
    public int getMaxHeight(){
        // Recomputed from the current context on each call; onMeasure calls it up to twice per
        // pass.
        return DisplayUtils.dp2px(getContext(), 270f);
    }

}
