/*
 * Draws a glowing rounded-rectangle outline whose brightness pulses while an animation runs.
 * showNormal starts an endless reversing animation that moves mAlpha between 0.2 and 1 and redraws
 * on each step. stopAnim cancels it, drops the animator and sets mAlpha to 0, so onDraw draws
 * nothing. Detaching from the window also stops it, so showNormal must be called again after the
 * view is reattached.
 */
package com.rennorel.android.biz.course.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

/**
 * 卡路里状态的呼吸光圈：圆角矩形描边，showNormal 后光晕明暗循环（重复调用不重启），stopAnim 停止并隐去。
 */
public class RoundRectBreatheView extends View {

    private static final int BREATHE_DURATION = 1000;
    private static final int NORMAL_COLOR = Color.parseColor("#FFB340");
    private static final float CORNER_DP = 12f;
    private static final float STROKE_DP = 3f;
    private static final float GLOW_DP = 6f;

    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /* 当前亮度 0~1，0 时不画 */
    private float mAlpha;
    private ValueAnimator mAnimator;

    public RoundRectBreatheView(Context context) {
        this(context, null);
    }

    public RoundRectBreatheView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectBreatheView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // the blur needs software drawing
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mGlowPaint.setStyle(Paint.Style.STROKE);
        // The glow stroke is twice as wide as the visible stroke and blurred, so it spreads out
        // around the solid line.
        mGlowPaint.setStrokeWidth(STROKE_DP * 2 * density);
        mGlowPaint.setColor(NORMAL_COLOR);
        mGlowPaint.setMaskFilter(new BlurMaskFilter(GLOW_DP * density, BlurMaskFilter.Blur.NORMAL));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_DP * density);
        mStrokePaint.setColor(NORMAL_COLOR);
    }

    public void showNormal() {
        // Skips a restart while running, which keeps the pulse phase; after stopAnim the animator
        // is null, so a new one is built.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        // Each half-cycle takes BREATHE_DURATION, going from 0.2 to 1 and back, so the glow never
        // fades out fully while running.
        mAnimator = ValueAnimator.ofFloat(0.2f, 1f);
        mAnimator.setDuration(BREATHE_DURATION);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mAlpha = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAlpha <= 0f) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Inset by the glow and stroke widths so the blur is not clipped at the view edges.
        float inset = (GLOW_DP + STROKE_DP) * density;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (mRect.width() <= 0 || mRect.height() <= 0) {
            return;
        }
        float radius = CORNER_DP * density;
        // The glow alpha follows mAlpha directly: 0.2 gives 51 out of 255.
        mGlowPaint.setAlpha((int) (255 * mAlpha));
        canvas.drawRoundRect(mRect, radius, radius, mGlowPaint);
        // The solid stroke varies less, from 0.6 to 1 of full alpha: an mAlpha of 0.2 gives 153
        // and an mAlpha of 1 gives 255.
        mStrokePaint.setAlpha((int) (255 * (0.5f + mAlpha / 2f)));
        canvas.drawRoundRect(mRect, radius, radius, mStrokePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
    }
}
