/*
 * Custom View drawing a circular progress ring with the percentage text centred inside. The
 * constructor sets up three paints sized by screen density; setProgress clamps the value and
 * invalidates, and onDraw draws a full background circle, a progress arc and the text from the
 * current value.
 */
package com.rennorel.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress ring with the percentage in the middle; progress runs from 0 to 100.
 */
public class CustomRoundProgressBar extends View {

    /**
     * Progress is a percentage, so the arc sweep is 360 * progress / 100 degrees.
     */
    private static final int MAX = 100;

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Always kept in 0..100 by setProgress; starts at 0.
     */
    private int mProgress;

    public CustomRoundProgressBar(Context context) {
        this(context, null);
    }

    public CustomRoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stroke width and text size are multiplied by density, so 4 becomes 4 dp and text scales
        // with density but not with the user's font-size setting.
        float density = getResources().getDisplayMetrics().density;
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(4 * density);
        mBgPaint.setColor(Color.parseColor("#33FFFFFF"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(4 * density);
        // Round caps make the arc ends rounded; the background ring keeps the default square cap.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.parseColor("#FF2B59"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * density);
    }

    public void setProgress(int progress) {
        // Clamps out-of-range input, e.g. 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mProgressPaint.getStrokeWidth();
        // Uses the smaller side so the ring is a circle centred in a non-square view.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        // Insets by half the stroke on each side so the stroke is not clipped; e.g. a 200 x 100
        // view with 8 px stroke gives size 100 and an oval from (54, 4) to (146, 96).
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(mOval, 0, 360, false, mBgPaint);
        // Starts at -90 degrees, the top of the circle, and sweeps clockwise; progress 25 gives a
        // 90-degree arc.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their half-sum from the centre
        // puts the text's visual middle on the view's middle.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(mProgress + "%", getWidth() / 2f, baseline, mTextPaint);
    }
}
