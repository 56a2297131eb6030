/*
 * Draws a filled pie wedge whose angle comes from a value between 0 and 100. The wedge sits in a
 * square whose side is set by the diamater attribute. The constructor reads the diameter and the
 * front color from the styled attributes. onMeasure fixes the view's size to that diameter.
 * setInputData stores the inverted value and requests a redraw, and onDraw turns the stored value
 * into an arc starting at the top.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.R;

/** 自定义饼形进度条View */
public class PieProgressBarView extends View {

    private Paint mPaint;

    private Rect mBound;

    /**
     * The side length in pixels used for both the measured width and the measured height.
     */
    private int mDiameter;

    private int mFrontColor;

    private RectF mRectF;

    /**
     * The share of the circle to fill, where 100 is a full circle. setInputData stores it as 100
     * minus the given value.
     */
    private int progressValue;

    public PieProgressBarView(Context context) {
        this(context, null, 0);
    }

    public PieProgressBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a =
                context.getTheme()
                        .obtainStyledAttributes(
                                attrs, R.styleable.PieProgressBarView, defStyleAttr, 0);
        // Example: 40 sp at a scaled density of 2.0 gives 80 px.
        mDiameter =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_SP,
                                40,
                                getResources().getDisplayMetrics());
        // Only the attributes present in the XML appear in this loop. mFrontColor is therefore
        // assigned only when frontColor is set, and its Color.BLUE fallback applies only to that
        // case.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.PieProgressBarView_diamater:
                    // Diameter defaults to 40 sp converted to px, also when the attribute is
                    // absent.
                    mDiameter =
                            a.getDimensionPixelSize(
                                    attr,
                                    (int)
                                            TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_SP,
                                                    40,
                                                    getResources().getDisplayMetrics()));
                    break;
                case R.styleable.PieProgressBarView_frontColor:
                    mFrontColor = a.getColor(attr, Color.BLUE);
                    break;
            }
        }
        // The TypedArray has to be recycled after use, so it is released once both values have
        // been read.
        a.recycle();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mBound = new Rect();
        progressValue = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSize = 0;
        switch (widthSpecMode) {
            case MeasureSpec.AT_MOST:
                widthSize = getPaddingLeft() + getPaddingRight() + mBound.width();
                break;
            case MeasureSpec.EXACTLY:
                widthSize = getPaddingLeft() + getPaddingRight();
                break;
        }
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSize = 0;
        switch (heightSpecMode) {
            case MeasureSpec.AT_MOST:
                heightSize = getPaddingTop() + getPaddingBottom() + mBound.height();
                break;
            case MeasureSpec.EXACTLY:
                heightSize = getPaddingTop() + getPaddingBottom();
                break;
        }

        // Whatever the measure specs are, the view ends up a square of mDiameter by mDiameter
        // pixels.
        setMeasuredDimension(mDiameter, mDiameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.YELLOW);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The rectangle is built from the measured size at the first draw, and later draws reuse
        // it.
        if (mRectF == null) mRectF = new RectF(0, 0, width, height);
        mPaint.setColor(mFrontColor);
        // The arc starts at 270 degrees, which is the top of the circle, and a negative sweep runs
        // counterclockwise. useCenter=true fills the wedge back to the center. Example: a
        // progressValue of 75 gives a sweep of -270 degrees, and 33 gives -118.8 degrees because
        // the division is done in float.
        canvas.drawArc(mRectF, 270, -progressValue * 360 / 100.0F, true, mPaint);
    }

    public void setInputData(int value) {
        // Example: an input of 25 draws 75, which is three quarters of the circle. An input of 100
        // draws nothing and 0 draws the full circle. postInvalidate can be called from a thread
        // other than the UI thread.
        progressValue = 100 - value;
        postInvalidate();
    }
}
