/*
 * Forwards the three constructors to the androidx CardView, so layouts can use this package's type
 * and keep the library's corners, elevation and click handling.
 */
package com.rennorel.android.biz.course.view.cardview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆角卡片容器，沿用 androidx 的 CardView（圆角、阴影、点击）
 */
public class CardView extends androidx.cardview.widget.CardView {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
