/*
 * Frame layout whose height is its content height times an expansion fraction from 0 to 1. expand
 * and collapse either jump to the end value or animate toward it. Every value, animated or not,
 * passes through setExpansion, which works out the state, switches visibility, requests layout and
 * notifies the listener. onMeasure then turns the fraction into the visible height.
 */
package com.rennorel.android.biz.course.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * 可展开/收起的布局：高度为内容高度乘以展开比例（0 收起，1 展开），展开收起可带动画，
 * 每次比例变化回调 OnExpansionUpdateListener。Starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    /**
     * Animation length in milliseconds.
     */
    private static final int DURATION = 300;

    /**
     * Current fraction. It starts at 0, matching the initial COLLAPSED state and GONE visibility.
     */
    private float mExpansion;
    private int mState = COLLAPSED;
    private ValueAnimator mAnimator;
    private OnExpansionUpdateListener mListener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until the first non-zero fraction makes it visible.
        setVisibility(GONE);
    }

    public interface OnExpansionUpdateListener {
        /**
         * @param expansionFraction 0（收起）~ 1（展开）
         * @param state             COLLAPSED 0, COLLAPSING 1, EXPANDING 2, EXPANDED 3
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        mListener = listener;
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    /**
     * An expansion still in progress already counts as expanded. So expand during EXPANDING does
     * nothing, while collapse reverses it.
     */
    private boolean isExpanded() {
        return mState == EXPANDING || mState == EXPANDED;
    }

    private void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) {
            return;
        }
        float target = expand ? 1f : 0f;
        if (animate) {
            animateTo(target);
        } else {
            // Without animation, any running animator is cancelled first so it cannot overwrite
            // the jump.
            cancelAnimation();
            setExpansion(target);
        }
    }

    private void animateTo(final float target) {
        // Cancelling first lets a reversal start from where the old animation stopped. For
        // example, collapsing at 0.6 animates from 0.6 to 0.
        cancelAnimation();
        // the state flips at once, so a second call in the same direction is ignored
        mState = target > mExpansion ? EXPANDING : COLLAPSING;
        mAnimator = ValueAnimator.ofFloat(mExpansion, target);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Each animator has its own flag. A cancelled ValueAnimator still gets onAnimationEnd,
            // and skipping the final set there keeps it from overwriting the newer animator's
            // value.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    setExpansion(target);
                }
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            // The field is cleared before cancel, so callbacks fired during cancel already see no
            // current animator.
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void setExpansion(float expansion) {
        float delta = expansion - mExpansion;
        // Exactly 0 or 1 sets the end state whatever the direction. An unchanged value keeps the
        // previous state.
        if (expansion == 0f) {
            mState = COLLAPSED;
        } else if (expansion == 1f) {
            mState = EXPANDED;
        } else if (delta < 0) {
            mState = COLLAPSING;
        } else if (delta > 0) {
            mState = EXPANDING;
        }
        mExpansion = expansion;
        // GONE only when fully collapsed; any partial fraction is visible.
        setVisibility(mState == COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (mListener != null) {
            mListener.onExpansionUpdate(expansion, mState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // children are measured at their full height, the layout shows a part of it
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The height is rounded, so 201 px of content at 0.5 gives 101 px.
        int height = getMeasuredHeight();
        int width = resolveSize(getMeasuredWidth(), widthMeasureSpec);
        setMeasuredDimension(width, Math.round(height * mExpansion));
    }

    @Override
    protected void onDetachedFromWindow() {
        // a row recycled mid-animation ends in its target state
        if (mAnimator != null) {
            // end() jumps to the final value and fires onAnimationEnd, so setExpansion(target)
            // runs before the view is detached.
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
