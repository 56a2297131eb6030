/*
 * Draws a line chart of 0..1 ratios over evenly spaced slots, with x-axis labels, an optional
 * dashed target line and optional max/min value labels. Callers set the labels and the target
 * through the chainable setters, then call show, which copies the data and always starts a reveal
 * animation. The setters do not invalidate, so calling them before show lets the animation's
 * redraws pick them up. onDraw reserves room for text above and below the plot, maps each positive
 * value to a height, and skips points that are zero or negative while joining the rest directly.
 */
package com.rennorel.android.biz.course.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 折线图：点的数值为 0~1 的比例（由调用方按坐标范围换算），0 视为当天没有数据，不画点，
 * 折线跨过空缺连到下一个有数据的点。可标出最大值/最小值文字（下标为 -1 不标）和目标虚线（<0 不画）。
 * Text size and colour follow android:textSize / android:textColor when the layout sets them.
 */
public class LineChartView extends View {

    /**
     * The constructor reads index 0 as the text size and index 1 as the text colour, so this order
     * must stay in step with those calls.
     */
    private static final int[] TEXT_ATTRS = {android.R.attr.textSize, android.R.attr.textColor};
    private static final int LINE_COLOR = Color.parseColor("#FF4B6E");
    private static final int TARGET_COLOR = Color.parseColor("#52C41A");
    private static final int AXIS_COLOR = Color.parseColor("#33999999");
    private static final int ANIM_DURATION = 600;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private final List<Float> mData = new ArrayList<>();
    private final List<String> mXTexts = new ArrayList<>();
    private String mMaxText = "";
    /**
     * Data index whose point gets mMaxText above it; -1 matches no index.
     */
    private int mMaxIndex = -1;
    private String mMinText = "";
    private int mMinIndex = -1;
    /**
     * A negative value means no target line is drawn.
     */
    private float mTarget = -1f;
    /**
     * Left-to-right reveal factor used in onDraw; 1 shows every point.
     */
    private float mAnimFraction = 1f;
    private ValueAnimator mAnimator;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics());
        int textColor = Color.parseColor("#999999");
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
            textSize = a.getDimension(0, textSize);
            textColor = a.getColor(1, textColor);
            a.recycle();
        }
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mValueTextPaint.setTextSize(textSize);
        mValueTextPaint.setColor(LINE_COLOR);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);
        // The max/min labels use the same size as the axis text, but in the line colour and bold.
        mValueTextPaint.setFakeBoldText(true);

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(2));
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setColor(LINE_COLOR);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setColor(LINE_COLOR);
        mAxisPaint.setColor(AXIS_COLOR);
        mAxisPaint.setStrokeWidth(dp(1));
        mTargetPaint.setStyle(Paint.Style.STROKE);
        mTargetPaint.setColor(TARGET_COLOR);
        mTargetPaint.setStrokeWidth(dp(1));
        // The target line is dashed at 4 dp on and 3 dp off.
        mTargetPaint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
    }

    /**
     * 最大值、最小值文字及其下标；下标 -1 或文字为空时不标
     */
    public LineChartView setMaxMinInfo(String maxText, int maxIndex, String minText, int minIndex) {
        mMaxText = maxText;
        mMaxIndex = maxIndex;
        mMinText = minText;
        mMinIndex = minIndex;
        return this;
    }

    /**
     * 目标线位置（0~1），小于 0 时不画
     */
    public LineChartView setTargetInfo(float target) {
        mTarget = target;
        return this;
    }

    public void show(List<Float> data, List<String> xTexts) {
        mData.clear();
        if (data != null) {
            for (Float value : data) {
                // A null entry becomes 0, which onDraw treats as a missing day; values above 1 are
                // kept but drawn at the top.
                mData.add(value == null ? 0f : value);
            }
        }
        mXTexts.clear();
        if (xTexts != null) {
            mXTexts.addAll(xTexts);
        }
        // Each call restarts the reveal from the left edge; an earlier animator is cancelled so it
        // cannot overwrite mAnimFraction.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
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
        // Defaults to 300 x 150 dp when the parent does not fix the size.
        setMeasuredDimension(resolveSize((int) dp(300), widthMeasureSpec),
                resolveSize((int) dp(150), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        // room above the top point for the max label, below the bottom point for the min label
        float top = getPaddingTop() + textHeight + dp(6);
        // The bottom keeps room for two text lines plus 10 dp: one line for a min label under the
        // lowest point and one for the x labels.
        float bottom = getHeight() - getPaddingBottom() - textHeight * 2 - dp(10);
        if (right <= left || bottom <= top) {
            return;
        }
        // The axis sits one text line plus 4 dp below the plot bottom, inside the reserved space;
        // the x labels start 6 dp under it.
        float axisY = bottom + textHeight + dp(4);
        canvas.drawLine(left, axisY, right, axisY, mAxisPaint);

        // The slot count is the longer of the label and data lists, and at least 1; point i and
        // label i share the same slot centre.
        int slots = Math.max(Math.max(mXTexts.size(), mData.size()), 1);
        float slot = (right - left) / slots;
        for (int i = 0; i < mXTexts.size(); i++) {
            canvas.drawText(mXTexts.get(i), left + slot * (i + 0.5f), axisY + dp(6) - fm.ascent, mTextPaint);
        }

        if (mTarget >= 0) {
            // The target is clamped to 1 and maps 0 to the bottom and 1 to the top, so 0.75 lies a
            // quarter of the plot height below the top.
            float y = bottom - (bottom - top) * Math.min(1f, mTarget);
            mPath.reset();
            mPath.moveTo(left, y);
            mPath.lineTo(right, y);
            canvas.drawPath(mPath, mTargetPaint);
        }

        // the line grows from left to right with the animation
        float revealRight = left + (right - left) * mAnimFraction;
        mPath.reset();
        boolean started = false;
        for (int i = 0; i < mData.size(); i++) {
            float value = mData.get(i);
            // Points that are zero or negative are skipped without breaking the path, so the line
            // runs straight from the previous positive point to the next one.
            if (value <= 0) {
                continue;
            }
            float x = left + slot * (i + 0.5f);
            // x grows with i, so the first point past revealRight ends the loop; at a fraction of
            // 0.5, only points whose slot centre lies in the left half are joined.
            if (x > revealRight) {
                break;
            }
            float y = bottom - (bottom - top) * Math.min(1f, value);
            // The first drawn point starts the path, so with fewer than two points the path has no
            // segment and only dots appear.
            if (!started) {
                mPath.moveTo(x, y);
                started = true;
            } else {
                mPath.lineTo(x, y);
            }
        }
        canvas.drawPath(mPath, mLinePaint);

        // Dots are drawn after the line so they sit on top of it, using the same skip and reveal
        // rules.
        for (int i = 0; i < mData.size(); i++) {
            float value = mData.get(i);
            if (value <= 0) {
                continue;
            }
            float x = left + slot * (i + 0.5f);
            if (x > revealRight) {
                break;
            }
            float y = bottom - (bottom - top) * Math.min(1f, value);
            // The colour is set again on each pass because the white inner dot changes it; a 4 dp
            // disc in the line colour under a 2 dp white disc forms a ring.
            mPointPaint.setColor(LINE_COLOR);
            canvas.drawCircle(x, y, dp(4), mPointPaint);
            mPointPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, dp(2), mPointPaint);
            // Max is checked first, so when both indices are the same only the max label shows; a
            // label also needs its point to be positive and already revealed.
            if (i == mMaxIndex && !TextUtils.isEmpty(mMaxText)) {
                // The max label's baseline sits 8 dp above the point's centre, while the min
                // label's top sits 8 dp below it.
                canvas.drawText(mMaxText, x, y - dp(8), mValueTextPaint);
            } else if (i == mMinIndex && !TextUtils.isEmpty(mMinText)) {
                canvas.drawText(mMinText, x, y + dp(8) - fm.ascent, mValueTextPaint);
            }
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
            // Leaves the chart fully revealed if it is drawn again after being reattached.
            mAnimFraction = 1f;
        }
    }
}
