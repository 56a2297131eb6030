/*
 * Sets SkeletonViewV4's body colour and head bitmap in every constructor, so views built in code
 * and in layouts start out alike; all drawing stays in SkeletonViewV4.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.rennorel.android.R;

/**
 * 站位/动作页的人体骨骼视图：SkeletonViewV4 配好默认的躯干颜色和头像，收到骨骼数据即可绘制。
 */
public class SkeletonView extends SkeletonViewV4 {

    private static final String DEFAULT_BODY_COLOR = "#FF8A5B";

    public SkeletonView(Context context) {
        super(context);
        initDefault();
    }

    public SkeletonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDefault();
    }

    public SkeletonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefault();
    }

    /**
     * Runs after the super constructor has finished, so these values replace whatever it set.
     */
    private void initDefault() {
        setBodyColor(DEFAULT_BODY_COLOR);
        setBitmapHead(R.drawable.ic_skeleton_head);
    }
}
