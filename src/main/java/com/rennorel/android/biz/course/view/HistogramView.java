/*
 * Draws a bar chart of calorie values in two modes that share one drawing path. show(...) sums raw
 * samples into at most MAX_BARS groups with groupCalories, scales them against the largest group
 * in setCourseBars, and labels the axis with three time marks. showWeekOrMonth(...) takes
 * ready-made ratios and one label per slot. Both modes fill mBarValues, mSlotCount, mBottomTexts
 * and mTextPerSlot, then call startShow, which either animates mAnimFraction from 0 to 1 or sets
 * it to 1. onDraw reads all of that state on each frame to size, colour and place the bars and
 * labels.
 */
package com.rennorel.android.biz.course.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 卡路里柱状图。
 * show(...)：课程报告中按时间分布的卡路里消耗（每个采样为 collectInterval 秒内消耗的千卡），
 * 采样较多时合并为至多 MAX_BARS 根柱子，横轴标出开始、中间和结束时间。
 * showWeekOrMonth(...)：个人中心按周（7 天）或按月（14/15 个点）的消耗，数值为占每日上限的比例。
 * Text size and colour follow android:textSize / android:textColor when the layout sets them.
 */
public class HistogramView extends View {

    /**
     * 课程卡路里采样，服务端与本地报告共用的 JSON 结构
     */
    public static class CalorieHistogram {
        /* 采样间隔，秒 */
        public int collectInterval;
        /* 每个采样间隔内消耗的千卡 */
        public List<Double> calories;
    }

    public static final int TYPE_WEEK = 1;
    public static final int TYPE_MONTH = 2;

    /**
     * Upper bound on bars in course mode; groupCalories picks the group size from it, so the bar
     * count can fall below it: 31 samples give groups of 2 and 16 bars.
     */
    protected static final int MAX_BARS = 30;
    private static final int ANIM_DURATION = 800;
    /**
     * The constructor reads index 0 as the text size and index 1 as the text colour, so this order
     * must match those getDimension and getColor calls.
     */
    private static final int[] TEXT_ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    private static final int BAR_COLOR_LOW = Color.parseColor("#FFC53D");
    private static final int BAR_COLOR_HIGH = Color.parseColor("#FF5A36");
    private static final int AXIS_COLOR = Color.parseColor("#33999999");

    protected final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /* 柱高（0~1，超过 1 按 1 画） */
    protected final List<Float> mBarValues = new ArrayList<>();
    /* 柱子槽位数，周/月模式下与底部文字个数一致 */
    protected int mSlotCount;
    /* 底部文字：周/月模式下每个槽位一个；课程模式下为均匀分布的时间刻度 */
    protected final List<String> mBottomTexts = new ArrayList<>();
    /**
     * True in week/month mode, where label i is centred under slot i; false in course mode, where
     * the labels spread from edge to edge and the bars are drawn wider.
     */
    protected boolean mTextPerSlot;
    /**
     * Growth factor applied to every bar height in onDraw; 1 means bars at full height.
     */
    protected float mAnimFraction = 1f;
    private ValueAnimator mAnimator;

    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics());
        int textColor = Color.parseColor("#999999");
        if (attrs != null) {
            // Only the two attributes in TEXT_ATTRS are read; the sp and colour defaults above
            // stay when the layout omits them.
            TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
            textSize = a.getDimension(0, textSize);
            textColor = a.getColor(1, textColor);
            a.recycle();
        }
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mBarPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setColor(AXIS_COLOR);
        mAxisPaint.setStrokeWidth(dp(1));
    }

    public void show(CalorieHistogram histogram, float courseCompleteTime) {
        show(histogram, courseCompleteTime, true);
    }

    /**
     * @param courseCompleteTime 课程完成时长，秒，用于横轴时间刻度
     * @param animate            柱子是否由低到高生长（截图分享时传 false）
     */
    public void show(CalorieHistogram histogram, float courseCompleteTime, boolean animate) {
        // A null histogram or a null list leads to no bars, but the three time labels are still
        // set from courseCompleteTime.
        List<Double> calories = histogram == null ? null : histogram.calories;
        setCourseBars(groupCalories(calories), courseCompleteTime);
        startShow(animate);
    }

    /**
     * @param data       每个点占每日上限的比例，null 时只画坐标
     * @param type       1 周，2 月
     * @param bottomText 每个槽位下方的文字（周几 / 日期）
     */
    public void showWeekOrMonth(List<Float> data, int type, List<String> bottomText) {
        mBarValues.clear();
        if (data != null) {
            for (Float value : data) {
                // Null entries become 0 and negative values are clamped to 0, so onDraw skips
                // those slots; values above 1 are kept and only clipped when drawn.
                mBarValues.add(value == null ? 0f : Math.max(0f, value));
            }
        }
        mBottomTexts.clear();
        if (bottomText != null) {
            mBottomTexts.addAll(bottomText);
        }
        mTextPerSlot = true;
        int defaultSlots = type == TYPE_MONTH ? 15 : 7;
        // The slot count follows whichever list is longer, so extra labels leave empty slots and
        // extra values still get a slot; the default of 7 or 15 applies only when both lists are
        // empty.
        mSlotCount = Math.max(mBottomTexts.size(), mBarValues.size());
        if (mSlotCount == 0) {
            mSlotCount = defaultSlots;
        }
        // With null data the axis and labels are drawn at once, with no animation.
        startShow(data != null);
    }

    /**
     * 把采样合并成至多 MAX_BARS 组，每组为相邻采样之和
     */
    protected List<Double> groupCalories(List<Double> calories) {
        List<Double> groups = new ArrayList<>();
        if (calories == null || calories.isEmpty()) {
            return groups;
        }
        // The group size is the smallest count that keeps the groups within MAX_BARS: 95 samples
        // give ceil(95 / 30) = 4, which makes 23 full groups plus a leftover of 3.
        int perGroup = (int) Math.ceil(calories.size() / (double) MAX_BARS);
        double sum = 0;
        int count = 0;
        for (Double value : calories) {
            sum += value == null ? 0 : value;
            count++;
            if (count == perGroup) {
                groups.add(sum);
                sum = 0;
                count = 0;
            }
        }
        // In the 95-sample case, if the 3 leftover samples sum to 6, the last group is recorded as
        // 6 * 4 / 3 = 8.
        if (count > 0) {
            // the last, partial group is scaled up so a short tail does not look like a drop
            groups.add(sum * perGroup / count);
        }
        return groups;
    }

    /**
     * 每组卡路里按最大值归一化；横轴文字为开始、中间、结束三个时间刻度
     */
    protected void setCourseBars(List<Double> groups, float totalSeconds) {
        mBarValues.clear();
        double max = 0;
        for (Double value : groups) {
            // max starts at 0, so if every group is zero or negative, all bars become 0 and
            // nothing is drawn.
            max = Math.max(max, value);
        }
        for (Double value : groups) {
            // Dividing by the largest group makes the tallest bar exactly 1: groups 2, 5 and 4
            // become 0.4, 1 and 0.8.
            mBarValues.add(max > 0 ? (float) (value / max) : 0f);
        }
        // At least one slot keeps the slot width in onDraw finite when there are no groups.
        mSlotCount = Math.max(1, groups.size());
        mBottomTexts.clear();
        // The labels mark the start, midpoint and end of the course time, not each bar.
        mBottomTexts.add(formatTime(0));
        mBottomTexts.add(formatTime(totalSeconds / 2));
        mBottomTexts.add(formatTime(totalSeconds));
        mTextPerSlot = false;
    }

    protected static String formatTime(float seconds) {
        // The value is rounded to whole seconds and shown as minutes:seconds with no hour field:
        // 125.4 gives 02:05 and 3725 gives 62:05.
        int total = Math.max(0, Math.round(seconds));
        return String.format(Locale.getDefault(), "%02d:%02d", total / 60, total % 60);
    }

    private void startShow(boolean animate) {
        // Cancelling first stops an earlier animation's listener from overwriting mAnimFraction
        // for the new data.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            mAnimFraction = 1f;
            invalidate();
            return;
        }
        // Reset before the start so the next draw begins from the minimum bar height rather than
        // the previous fraction.
        mAnimFraction = 0f;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 300 x 120 dp when the parent leaves the size open; resolveSize keeps exact
        // sizes and caps the result at at-most limits.
        setMeasuredDimension(resolveSize((int) dp(300), widthMeasureSpec),
                resolveSize((int) dp(120), heightMeasureSpec));
    }

    /**
     * 柱状区域：去掉内边距和底部文字行
     */
    protected RectF getChartArea() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // The top is inset 4 dp; the bottom keeps one text line plus 6 dp for the labels below the
        // axis line.
        return new RectF(getPaddingLeft(), getPaddingTop() + dp(4),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - textHeight - dp(6));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = getChartArea();
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, mAxisPaint);

        float slot = area.width() / Math.max(1, mSlotCount);
        // Bars take 45% of a slot in week/month mode and 70% in course mode, where there can be up
        // to MAX_BARS slots.
        float barWidth = slot * (mTextPerSlot ? 0.45f : 0.7f);
        // The corner radius is capped at 3 dp and never exceeds half the bar width, so narrow bars
        // still form valid rounded rectangles.
        float radius = Math.min(barWidth / 2f, dp(3));
        // Both bounds apply, so values beyond mSlotCount are never drawn.
        for (int i = 0; i < mBarValues.size() && i < mSlotCount; i++) {
            // Values over 1 are drawn at full height in the full high colour; zero values leave
            // the slot empty.
            float value = Math.min(1f, mBarValues.get(i));
            if (value <= 0) {
                continue;
            }
            // Any positive value is at least 2 dp tall, even on the first animation frame where
            // mAnimFraction is 0.
            float barHeight = Math.max(dp(2), area.height() * value * mAnimFraction);
            float centerX = area.left + slot * (i + 0.5f);
            mRect.set(centerX - barWidth / 2f, area.bottom - barHeight, centerX + barWidth / 2f, area.bottom);
            // The colour depends on the value, not on the animated height, so a bar keeps its
            // final colour while it grows.
            mBarPaint.setColor(blend(BAR_COLOR_LOW, BAR_COLOR_HIGH, value));
            canvas.drawRoundRect(mRect, radius, radius, mBarPaint);
        }

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative, so subtracting it puts the top of the text 6 dp below the axis line.
        float baseline = area.bottom + dp(6) - fm.ascent;
        int textCount = mBottomTexts.size();
        for (int i = 0; i < textCount; i++) {
            String text = mBottomTexts.get(i);
            if (mTextPerSlot) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, area.left + slot * (i + 0.5f), baseline, mTextPaint);
            } else {
                // time marks spread from the left edge to the right edge
                float x = textCount == 1 ? area.left : area.left + area.width() * i / (textCount - 1);
                // With three labels, the first is left-aligned at the left edge, the middle one is
                // centred at half width and the last is right-aligned at the right edge, so none
                // runs past the chart.
                mTextPaint.setTextAlign(i == 0 ? Paint.Align.LEFT
                        : (i == textCount - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER));
                canvas.drawText(text, x, baseline, mTextPaint);
            }
        }
        // The alignment is restored to CENTER because the course branch changes it and the paint
        // is reused on every frame.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected static int blend(int from, int to, float fraction) {
        // The fraction is clamped to 0..1 and each channel is interpolated linearly, so 0.5 gives
        // the midpoint of the two colours; Color.rgb makes the result opaque.
        float f = Math.max(0f, Math.min(1f, fraction));
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.rgb(r, g, b);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Setting the fraction to 1 means a later redraw shows full bars instead of freezing
        // mid-growth.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimFraction = 1f;
        }
    }
}
