/*
 * Only forwards the three constructors to SkeletonView, so it gets the same default body colour
 * and head image and adds no behaviour of its own.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * 伴练主页面的人体骨骼视图，与 SkeletonView 相同
 */
public class SkeletonViewV2 extends SkeletonView {

    public SkeletonViewV2(Context context) {
        super(context);
    }

    public SkeletonViewV2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SkeletonViewV2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
