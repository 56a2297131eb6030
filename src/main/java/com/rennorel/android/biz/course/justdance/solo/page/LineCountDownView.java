/*
 * Draws a fixed-size rounded-rectangle outline and animates it as a countdown. A ValueAnimator
 * drives mProgress linearly from 0 to 1, and each update redraws the path through a DashPathEffect
 * whose phase hides more of the outline as progress grows. The path is built once in the
 * constructor from hard-coded dp sizes rather than the laid-out view size, and PathMeasure
 * supplies its total length. startCountdown sets the duration and starts the animator.
 * stopCountdown cancels it and removes the update listener.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.rennorel.android.core.DisplayUtils;

public class LineCountDownView extends View {

    /**
     * Outline width, height, corner radius and stroke width are in pixels, converted from fixed dp
     * values (165, 213, 10 and 3) in the constructor; the view's laid-out size never changes them.
     */
    private int mWidth;
    private int mHeight;
    private int mRadius;
    private int mStrokeWith;
    private Paint mPaint;
    /**
     * 控制进度变量
     */
    private float mProgress = 0;
    /**
     * The outline runs clockwise from just after the top-left corner; setupPath rebuilds it and
     * measures it into pathMeasure.
     */
    private Path mPath;
    /**
     * setAnimDuration stores this and applies it to the animator, but startCountdown then
     * overwrites the animator's duration with its own argument.
     */
    private long mAnimDuration;
    private ValueAnimator mAnimator;
    /**
     * This is null until setupPath runs, and drawProgressLine draws nothing while it is null.
     */
    private PathMeasure pathMeasure;

    public LineCountDownView(Context context) {
        this(context, null);
    }

    public LineCountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineCountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWidth = DisplayUtils.dp2px(context, 165);
        mHeight = DisplayUtils.dp2px(context, 213);
        mRadius = DisplayUtils.dp2px(context, 10);
        mStrokeWith = DisplayUtils.dp2px(context, 3);
        // initPaint creates mPath, which setupPath then resets; setupPath reads only the size
        // fields assigned just above.
        initPaint();
        initAnim();
        setupPath();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#ff2b59"));
        mPaint.setStrokeWidth(mStrokeWith);
        // STROKE style draws only the outline, at the mStrokeWith width, leaving the inside empty.
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();
    }

    private void setupPath() {
        if (mPath != null)
            mPath.reset();
        else
            mPath = new Path();

        // Coordinates are inset by half the stroke width because the stroke is centred on the
        // path; with a 3 dp stroke the top edge sits at y = 1.5 dp, so the line stays inside the
        // view.
        mPath.moveTo(mRadius, mStrokeWith / 2.0f);
        mPath.lineTo(mWidth - mRadius, mStrokeWith / 2.0f);
        RectF rect2 = new RectF(mWidth - mRadius * 2 - mStrokeWith / 2.0f, mStrokeWith / 2.0f,
                mWidth - mStrokeWith / 2.0f, mRadius * 2 + mStrokeWith / 2.0f);
        // With forceMoveTo false, arcTo joins the arc to the previous point with a line; this arc
        // sweeps 90 degrees from 270 (top) to 0 (right), rounding the top-right corner.
        mPath.arcTo(rect2, 270, 90.0f, false);
        mPath.lineTo(mWidth - mStrokeWith / 2.0f, mHeight - mRadius);
        RectF rect3 = new RectF(mWidth - mRadius * 2 - mStrokeWith / 2.0f, mHeight - mRadius * 2 - mStrokeWith / 2.0f,
                mWidth - mStrokeWith / 2.0f, mHeight - mStrokeWith / 2.0f);
        // This arc sweeps from 0 to 90 degrees, rounding the bottom-right corner.
        mPath.arcTo(rect3, 0, 90, false);
        mPath.lineTo(mRadius + mStrokeWith / 2.0f, mHeight - mStrokeWith / 2.0f);
        RectF rect4 = new RectF(mStrokeWith / 2.0f, mHeight - mRadius * 2 - mStrokeWith / 2.0f,
                mRadius * 2 + mStrokeWith / 2.0f, mHeight - mStrokeWith / 2.0f);
        // This arc sweeps from 90 to 180 degrees, rounding the bottom-left corner.
        mPath.arcTo(rect4, 90, 90, false);
        mPath.lineTo(mStrokeWith / 2.0f, mHeight - mRadius);
        RectF rect1 = new RectF(mStrokeWith / 2.0f + 0, mStrokeWith / 2.0f + 0, mRadius * 2 + mStrokeWith / 2.0f,
                mRadius * 2 + mStrokeWith / 2.0f);
        // The top-left arc from 180 to 270 degrees ends back near the start point; close() is
        // never called, so the path stays open.
        mPath.arcTo(rect1, 180, 90);
        // forceClosed is false, so getLength counts only the drawn segments and adds no closing
        // segment.
        pathMeasure = new PathMeasure(mPath, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgressLine(canvas);
    }

    private void drawProgressLine(Canvas canvas) {
        if (pathMeasure == null) {
            return;
        }
        float length = pathMeasure.getLength();
        // 第一个长度为路径显示的长度，第二个长度为路径隐藏的长度，第三个为偏移量
        DashPathEffect effect = new DashPathEffect(new float[]{length, length}, -length * mProgress);
        mPaint.setPathEffect(effect);
        canvas.drawPath(mPath, mPaint);
    }

    private void initAnim() {
        // The linear interpolator makes the hidden length grow at a constant rate over the whole
        // duration.
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                // postInvalidate schedules onDraw, which rebuilds the dash effect from the new
                // mProgress.
                postInvalidate();
            }
        });
    }

    public void setAnimDuration(long animDuration) {
        mAnimDuration = animDuration;
        if (mAnimator != null) mAnimator.setDuration(mAnimDuration);
    }

    /**
     * 倒计时
     */
    public void startCountdown(long mills) {
        if (mAnimator != null) {
            // The duration passed here replaces any duration set through setAnimDuration.
            mAnimator.setDuration(mills);
            mAnimator.start();
        }
    }

    /**
     * 停止倒计时
     */
    public void stopCountdown() {
        if (mAnimator != null) {
            mAnimator.cancel();
            // After this the outline stays at its last drawn progress. With the listener gone, a
            // later startCountdown runs the animator without updating mProgress or redrawing.
            mAnimator.removeAllUpdateListeners();
        }
    }

}
