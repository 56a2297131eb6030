/*
 * A ViewPager that never takes part in touch handling, so pages change only through
 * setCurrentItem.
 */
package com.rennorel.android.biz.task.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 禁止左右滑动切换页面的 ViewPager，只能通过 setCurrentItem（底部 Tab）切换；
 * 子 View 照常接收触摸事件。
 */
public class BanHorizontallyScrollViewPager extends ViewPager {

    public BanHorizontallyScrollViewPager(Context context) {
        super(context);
    }

    public BanHorizontallyScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false means the pager never takes a drag away from its children, so child taps and
     * scrolls still work.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
