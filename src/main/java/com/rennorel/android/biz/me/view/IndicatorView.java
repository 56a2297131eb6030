/*
 * Draws one rounded bar whose center comes from mPosition, a tab index that ValueAnimator moves
 * through fractional values. The strip is split into mCount equal slots. The bar is centered in
 * the slot at mPosition and is at most 20dp wide. init resets count, width and position and asks
 * for a new layout. smoothSlideTo animates, redrawing on each frame, and detaching cancels a
 * running slide.
 */
package com.rennorel.android.biz.me.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

/**
 * Tab 下方的滑动指示条。init 设定 Tab 个数（以及可选的 Tab 区总宽度，像素），
 * smoothSlideTo 让短横条平滑移动到第 index 个 Tab 的正下方。
 * The tab strip starts at the view's left padding; without a width it spans the whole view.
 */
public class IndicatorView extends View {

    private static final int SLIDE_DURATION = 250;
    private static final float BAR_WIDTH_DP = 20f;
    private static final int BAR_COLOR = Color.parseColor("#FF4B6E");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBarRect = new RectF();
    private int mCount = 1;
    private int mTabsWidth;
    /* 当前位置，单位为 Tab 下标，动画时为小数 */
    private float mPosition;
    private ValueAnimator mAnimator;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(BAR_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Tab 区与本 View 同宽
     */
    public void init(int count) {
        init(count, 0);
    }

    /**
     * @param tabsWidth Tab 区总宽度（px），0 表示与本 View 同宽
     */
    public void init(int count, int tabsWidth) {
        // A count below 1 becomes 1, so the slot division in onDraw never divides by zero. A
        // negative width counts as 0, meaning the full view width.
        mCount = Math.max(1, count);
        mTabsWidth = Math.max(0, tabsWidth);
        // Position jumps back to the first tab without animation.
        mPosition = 0;
        requestLayout();
        invalidate();
    }

    public void smoothSlideTo(int index) {
        if (index < 0 || index >= mCount) {
            return;
        }
        // A running slide is cancelled, and the new one starts from the current fractional
        // position, so quick taps continue smoothly.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mPosition, index);
        mAnimator.setDuration(SLIDE_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a tab width, the desired width is that width plus horizontal padding; otherwise it
        // is the suggested minimum. Height is 3dp rounded to pixels plus vertical padding.
        // resolveSize lets an exact or at-most parent spec win.
        int defaultWidth = mTabsWidth > 0 ? mTabsWidth + getPaddingLeft() + getPaddingRight()
                : getSuggestedMinimumWidth();
        int defaultHeight = (int) (3 * getResources().getDisplayMetrics().density + 0.5f)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // A tab width larger than the space inside the padding is capped to that space.
        int tabsWidth = mTabsWidth > 0 ? Math.min(mTabsWidth, available) : available;
        if (tabsWidth <= 0) {
            return;
        }
        // For example, 300px over 3 tabs gives 100px slots, and at density 3 the bar is min(100,
        // 60) = 60px. With mPosition 1.5, the center sits at left padding + 200, halfway between
        // tab 1 and tab 2.
        float slot = (float) tabsWidth / mCount;
        float barWidth = Math.min(slot, BAR_WIDTH_DP * getResources().getDisplayMetrics().density);
        float centerX = getPaddingLeft() + slot * (mPosition + 0.5f);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // A radius of half the height makes both ends of the bar fully round.
        float radius = (bottom - top) / 2f;
        mBarRect.set(centerX - barWidth / 2f, top, centerX + barWidth / 2f, bottom);
        canvas.drawRoundRect(mBarRect, radius, radius, mPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            // Stops the animator so it does not keep invalidating a detached view.
            mAnimator.cancel();
        }
    }
}
