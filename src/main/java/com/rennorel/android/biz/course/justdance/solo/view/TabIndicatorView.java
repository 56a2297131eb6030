/*
 * Subclasses IndicatorView without adding any behaviour. Each of the three standard view
 * constructors passes its arguments unchanged to the matching parent constructor, so the view can
 * be inflated from layout XML or created in code.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.rennorel.android.biz.me.view.IndicatorView;

/**
 * 舞蹈页 Tab 下方的滑动指示条，与 IndicatorView 相同：init(count[, tabsWidth])、smoothSlideTo(index)
 */
public class TabIndicatorView extends IndicatorView {

    public TabIndicatorView(Context context) {
        super(context);
    }

    public TabIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TabIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
