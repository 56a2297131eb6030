/*
 * Adds a dashed average line on top of the inherited histogram. show computes the burn one bar
 * would hold at the average speed, scales it against the tallest grouped bar, then lets the parent
 * draw the bars. onDraw draws the line and its label over them, rising with the same animation
 * fraction as the bars.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

/**
 * 伴练课程报告的卡路里消耗速度图：HistogramView 的柱状分布，加一条平均消耗速度虚线。
 * CalorieHistogram is the inherited HistogramView.CalorieHistogram.
 */
public class BarChartView extends HistogramView {

    private final Paint mAveragePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mAveragePath = new Path();
    /* 平均线高度（与柱高同一比例），<0 不画 */
    private float mAverageValue = -1f;
    private String mAverageText;

    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAveragePaint.setStyle(Paint.Style.STROKE);
        mAveragePaint.setColor(Color.parseColor("#CCFFFFFF"));
        mAveragePaint.setStrokeWidth(dp(1));
        mAveragePaint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
    }

    /**
     * @param courseCompleteTime 课程完成时长，秒（横轴刻度）
     * @param trainingDuration   实际采样时长，毫秒（平均消耗速度 = 总消耗 / 采样时长）
     */
    public void show(CalorieHistogram histogram, int courseCompleteTime, int trainingDuration) {
        // Both values are reset first, so a null histogram, empty samples or zero duration draw no
        // line.
        mAverageValue = -1f;
        mAverageText = null;
        List<Double> calories = histogram == null ? null : histogram.calories;
        List<Double> groups = groupCalories(calories);
        if (calories != null && !calories.isEmpty() && trainingDuration > 0) {
            double total = 0;
            double max = 0;
            for (Double value : calories) {
                // Null samples count as 0 toward the total.
                total += value == null ? 0 : value;
            }
            for (Double value : groups) {
                max = Math.max(max, value);
            }
            // A missing or non-positive collect interval is taken as 4. perGroup is how many
            // samples one bar merges, computed as ceil(sample count / MAX_BARS).
            int interval = histogram.collectInterval > 0 ? histogram.collectInterval : 4;
            int perGroup = (int) Math.ceil(calories.size() / (double) MAX_BARS);
            // kcal burned in one bar's time span at the average speed
            double averagePerGroup = total / (trainingDuration / 1000d) * interval * perGroup;
            // Example: 120 kcal over 600000 ms is 0.2 per second. With interval 4 and 2 samples
            // per bar, a bar at the average is 1.6. Against a tallest bar of 3.2, the line sits at
            // 0.5 of the height. If every bar is 0, no line is drawn.
            if (max > 0) {
                mAverageValue = (float) (averagePerGroup / max);
            }
            // The label divides the total by the duration in minutes, so 120 kcal over 600000 ms
            // reads 12.0 per minute.
            double perMinute = total / (trainingDuration / 60000d);
            mAverageText = String.format(Locale.getDefault(), "平均 %.1f千卡/分", perMinute);
        }
        show(histogram, (float) courseCompleteTime, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAverageValue < 0) {
            return;
        }
        RectF area = getChartArea();
        // Values above 1 are clamped to the chart top. Multiplying by mAnimFraction makes the line
        // grow with the bars.
        float y = area.bottom - area.height() * Math.min(1f, mAverageValue) * mAnimFraction;
        mAveragePath.reset();
        mAveragePath.moveTo(area.left, y);
        mAveragePath.lineTo(area.right, y);
        canvas.drawPath(mAveragePath, mAveragePaint);
        if (mAverageText != null) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            // The label sits 3 dp above the line but never higher than one ascent from the top, so
            // it is not cut off. Alignment goes back to centre afterwards because the paint is
            // shared with the parent's drawing.
            canvas.drawText(mAverageText, area.right, Math.max(y - dp(3), -mTextPaint.getFontMetrics().ascent), mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
