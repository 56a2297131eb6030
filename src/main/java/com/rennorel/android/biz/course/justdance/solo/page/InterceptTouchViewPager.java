/*
 * Wraps both ViewPager touch entry points in the same catch, logs the exception message, and
 * reports the event as not handled instead of rethrowing.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.rennorel.android.core.LogHelper;

/**
 * 嵌在 AppBarLayout/CoordinatorLayout 下的 ViewPager。多指触摸时 ViewPager 可能抛出
 * "pointerIndex out of range"，这里拦截该异常，不让页面崩溃；左右滑动照常切换页面。
 */
public class InterceptTouchViewPager extends ViewPager {
    private static final String TAG = "InterceptTouchViewPager";

    public InterceptTouchViewPager(Context context) {
        super(context);
    }

    public InterceptTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogHelper.i(TAG, "onInterceptTouchEvent " + e.getMessage());
            // Returning false means the pager does not take this gesture away from its children.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogHelper.i(TAG, "onTouchEvent " + e.getMessage());
            // Returning false reports the event as not consumed, so the pager stops receiving the
            // rest of this gesture.
            return false;
        }
    }
}
