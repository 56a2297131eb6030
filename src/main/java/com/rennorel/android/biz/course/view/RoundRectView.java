/*
 * Draws a pill-shaped progress bar in a fixed color. It fills from the left edge of a fixed 120 by
 * 32 dp area to a width set by a 0–100 progress value.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.core.DisplayUtils;

public class RoundRectView extends View {
    private int width;
    private int height;

    private Paint paint;

    /**
     * Percentage of the full width; setProgress keeps it at 20 or above.
     */
    private int mProgress = 20;

    public RoundRectView(Context context) {
        this(context, null);
    }

    public RoundRectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
        width = DisplayUtils.dp2px(context, 120);
        height = DisplayUtils.dp2px(context, 32);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.parseColor("#ff2b59"));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRoundRect(canvas);
    }

    private void drawRoundRect(Canvas canvas) {
        // Progress 50 gives 0.5·120 dp = 60 dp, and values over 100 are capped at the full width.
        float w = mProgress / 100.0f * width;
        w = w > width ? width : w;
        RectF rectF = new RectF(0, 0, w, height);
        // A corner radius of half the height rounds both ends into semicircles.
        canvas.drawRoundRect(rectF, height / 2.0f, height / 2.0f, paint);
    }

    public void setProgress(int progress) {
        // Values below 20, negatives included, become 20, so the bar never gets narrower than 24
        // dp.
        if (progress < 20) {
            mProgress = 20;
        } else {
            mProgress = progress;
        }
        // postInvalidate schedules the redraw, so this can be called off the main thread.
        postInvalidate();
    }
}
