/*
 * Sizes the pager to its tallest child. Unless setCanScroll(true) is called, it never intercepts
 * touches, so swiping between pages is off by default.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.rennorel.android.core.LogHelper;

/**
 * 高度取所有子View中最高者的ViewPager
 */
public class WrapContentHeightViewPager extends ViewPager {
    private static final String TAG = "WrapContentHeightViewPager";

    private boolean canScroll = false;

    public WrapContentHeightViewPager(Context context) {
        this(context, null);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured with unbounded height so it reports its full natural height
            // rather than one capped by the parent.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            LogHelper.i(TAG, "h : " + h);
            if (h > height) {
                height = h;
            }
        }
        LogHelper.i(TAG, "height : " + height);
        // Example: children measuring 200 and 350 px give an exact height of 350; with no children
        // the height is 0.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canScroll false this always returns false, so touches go to the children and the
        // pager does not take them over to swipe.
        return canScroll && super.onInterceptTouchEvent(ev);
    }
}
