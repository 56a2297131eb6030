/*
 * Draws a circular progress ring: a full background circle, a rounded arc for mProgress / mMax
 * that starts at the top and runs clockwise, and optionally the percentage in the centre. setMax
 * and setProgress keep 0 ≤ progress ≤ max with max at least 1, so onDraw can divide without
 * checks. Both setters only invalidate; all geometry is recomputed on each draw from the current
 * size and padding.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.R;

/**
 * 圆环进度条：灰色底环上从 12 点方向顺时针画出 progress / max 的弧，
 * 中间显示百分比（布局 app:trpShowText="false" 时不显示）。
 */
public class TextRoundProgress extends View {

    private static final int RING_COLOR = Color.parseColor("#40999999");
    private static final int PROGRESS_COLOR = Color.parseColor("#FF4B6E");

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Never below 1, which keeps the divisions in onDraw defined.
     */
    private int mMax = 100;
    private int mProgress;
    private boolean isShowText = true;

    public TextRoundProgress(Context context) {
        this(context, null);
    }

    public TextRoundProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextRoundProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextRoundProgress);
            // Read once at construction; there is no setter, so text visibility is fixed per
            // instance.
            isShowText = a.getBoolean(R.styleable.TextRoundProgress_trpShowText, true);
            a.recycle();
        }
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setColor(RING_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        // Same width as the background ring, so the arc covers it exactly.
        mProgressPaint.setStrokeWidth(4 * density);
        // Round caps extend each end of the arc by half a stroke beyond the swept angle.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(PROGRESS_COLOR);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    public void setMax(int max) {
        mMax = Math.max(1, max);
        // Lowering the max pulls progress down with it, e.g. progress 80 followed by setMax(50)
        // leaves 50.
        mProgress = Math.min(mProgress, mMax);
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped, e.g. -5 -> 0 and 120 -> 100 with max 100.
        mProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to an 80 dp square when the parent does not fix the size.
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mProgressPaint.getStrokeWidth();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the oval's edge, so subtracting one full stroke width keeps
        // half a stroke of room on each side inside the padded box.
        float diameter = Math.min(width, height) - stroke;
        // A view smaller than the stroke has no room for a ring, so nothing is drawn.
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mOval.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
        canvas.drawOval(mOval, mRingPaint);
        // Float arithmetic, e.g. 25 / 100 -> 90 degrees.
        float sweep = 360f * mProgress / mMax;
        if (sweep > 0) {
            // Angle -90 is 12 o'clock, because Android measures angles clockwise from 3 o'clock.
            canvas.drawArc(mOval, -90, sweep, false, mProgressPaint);
        }
        if (isShowText) {
            // The long multiply avoids int overflow for large values; the result is truncated,
            // e.g. 2 of 3 -> 66.
            int percent = (int) (100L * mProgress / mMax);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Offsetting the baseline by half of ascent + descent centres the glyphs vertically on
            // cy.
            canvas.drawText(percent + "%", cx, cy - (fm.ascent + fm.descent) / 2f, mTextPaint);
        }
    }
}
