/*
 * Caps a NestedScrollView's height so short content wraps and long content scrolls. onMeasure
 * always measures with AT_MOST and a limit of 60% of the display height, or the parent's size when
 * that is smaller and the parent gives one.
 */
package com.rennorel.android.core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * A NestedScrollView that wraps its content up to at most 60% of the screen height, and
 * scrolls beyond that.
 */
public class AtMostNestedScrollView extends NestedScrollView {

    private static final float MAX_SCREEN_RATIO = 0.6f;

    public AtMostNestedScrollView(Context context) {
        super(context);
    }

    public AtMostNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtMostNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. a display 2000 px high gives a limit of 1200 px.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * MAX_SCREEN_RATIO);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // A parent limit of 800 px lowers the cap to 800; a parent limit of 1500 leaves 1200; an
        // UNSPECIFIED parent gives no size to use, so 1200 stays.
        if (mode != MeasureSpec.UNSPECIFIED && size < maxHeight) {
            maxHeight = size;
        }
        // Even an EXACTLY parent spec becomes AT_MOST, so short content shrinks the view below the
        // parent's size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
