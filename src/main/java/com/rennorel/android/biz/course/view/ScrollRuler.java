/*
 * A horizontal ruler that picks a value by dragging or flinging. Its only positional state is
 * mOffset, the pixel distance of the centre indicator from the minimum. Each tick is mTickSpacing
 * pixels wide and worth STEP, so value = min + round(offset / spacing) * STEP. Drags go through
 * setOffset, which clamps, recomputes the value and notifies only on change. A fling is handed to
 * OverScroller and advanced in computeScroll. A slow release, a cancel and the end of a fling all
 * snap to the nearest tick. setCurValue and setRange work the other way, from value to offset, and
 * always notify.
 */
package com.rennorel.android.biz.course.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.annotation.Nullable;

import com.rennorel.android.R;

/**
 * 横向刻度尺：左右拖动或快速滑动选择数值，中间的指示线为当前值，停下时对齐到最近的刻度。
 * 刻度间隔 0.1，每 1 个整数一根长刻度并标数字。数值每变化一次回调 onValueChange。
 * 默认范围 30~150（体重 kg），布局可用 app:srMinValue / app:srMaxValue 指定，代码可用 setRange。
 */
public class ScrollRuler extends View {

    /**
     * Value per tick. Every TICKS_PER_LABEL-th tick index, counted from mMin, is long and
     * labelled, so labels fall on whole numbers only when mMin is whole.
     */
    private static final float STEP = 0.1f;
    private static final int TICKS_PER_LABEL = 10;
    private static final float DEFAULT_MIN = 30f;
    private static final float DEFAULT_MAX = 150f;
    private static final int INDICATOR_COLOR = Color.parseColor("#FF4B6E");

    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    private float mMin = DEFAULT_MIN;
    private float mMax = DEFAULT_MAX;
    /**
     * Last value reported to the listener; setOffset compares against it to decide whether to
     * notify.
     */
    private float mCurValue = DEFAULT_MIN;
    /* 当前位置离最小值的像素距离 */
    private float mOffset;
    /**
     * Pixel width of one tick, 8 dp.
     */
    private final float mTickSpacing;
    private float mLastX;
    private float mDownX;
    /**
     * Becomes true only after the finger moves past the touch slop, so a tap or a small jitter
     * never shifts the ruler.
     */
    private boolean isDragging;
    private OnValueChangeListener mListener;

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    public ScrollRuler(Context context) {
        this(context, null);
    }

    public ScrollRuler(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollRuler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollRuler);
            mMin = a.getFloat(R.styleable.ScrollRuler_srMinValue, DEFAULT_MIN);
            mMax = a.getFloat(R.styleable.ScrollRuler_srMaxValue, DEFAULT_MAX);
            a.recycle();
        }
        // Inverted layout attributes collapse to a single-value range instead of being swapped as
        // setRange does.
        if (mMax < mMin) {
            mMax = mMin;
        }
        // Starting at the minimum matches mOffset's initial 0.
        mCurValue = mMin;
        mTickSpacing = 8 * density;
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        mTickPaint.setColor(Color.parseColor("#CCCCCC"));
        mTickPaint.setStrokeWidth(1.5f * density);
        mTextPaint.setColor(Color.parseColor("#999999"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mIndicatorPaint.setColor(INDICATOR_COLOR);
        mIndicatorPaint.setStrokeWidth(3 * density);
        mIndicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public void setRange(float min, float max) {
        // The bounds are sorted, so setRange(150, 30) behaves like setRange(30, 150).
        mMin = Math.min(min, max);
        mMax = Math.max(min, max);
        // Re-applying the current value clamps it into the new range and recomputes mOffset from
        // the new minimum; this also fires the listener.
        setCurValue(mCurValue);
    }

    /**
     * 跳到指定数值（限制在范围内、取到 0.1），并回调一次当前值
     */
    public void setCurValue(float value) {
        // Stops any running fling so computeScroll does not overwrite the jump on the next frame.
        mScroller.forceFinished(true);
        // E.g. with 30..150 and an input of 65.04: clamped and rounded to 65.0, then offset = 35.0
        // / 0.1 ticks, about 350 * spacing.
        float clamped = round(Math.max(mMin, Math.min(mMax, value)));
        mOffset = (clamped - mMin) / STEP * mTickSpacing;
        mCurValue = clamped;
        invalidate();
        if (mListener != null) {
            mListener.onValueChange(mCurValue);
        }
    }

    private float getMaxOffset() {
        // Rounding the tick count to an integer makes the end of the range land exactly on a tick;
        // 30..150 gives 1200 ticks, so 1200 * spacing.
        return Math.round((mMax - mMin) / STEP) * mTickSpacing;
    }

    private static float round(float value) {
        // Rounds to one decimal, e.g. 65.04 -> 650.4 -> 650 -> 65.0. This removes the float drift
        // of min + n * STEP so values compare equal.
        return Math.round(value * 10) / 10f;
    }

    private float valueAt(float offset) {
        // Uses the nearest tick index, so the value changes halfway between two ticks.
        return round(mMin + Math.round(offset / mTickSpacing) * STEP);
    }

    private void setOffset(float offset) {
        // Keeps the offset within 0..getMaxOffset. A move that crosses several ticks in one event
        // produces one callback with the final value.
        mOffset = Math.max(0, Math.min(getMaxOffset(), offset));
        float value = valueAt(mOffset);
        // Both sides are rounded to one decimal, so equality means the same tick.
        if (value != mCurValue) {
            mCurValue = value;
            if (mListener != null) {
                mListener.onValueChange(mCurValue);
            }
        }
        invalidate();
    }

    private void snapToTick() {
        // Moves the offset to the exact pixel of the nearest tick; setOffset then handles clamping
        // and notification.
        setOffset(Math.round(mOffset / mTickSpacing) * mTickSpacing);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained on the first event of a gesture and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during a fling stops it where it is.
                mScroller.forceFinished(true);
                mDownX = event.getX();
                mLastX = mDownX;
                isDragging = false;
                if (getParent() != null) {
                    // Stops a scrolling parent from intercepting the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    // dragging the scale to the left shows larger values
                    setOffset(mOffset - (event.getX() - mLastX));
                }
                // Updated even before dragging starts, so the first drag step moves only by the
                // delta since the previous event, not by the whole slop distance.
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at the system maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getXVelocity();
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // The velocity is negated because moving the finger right lowers the offset;
                    // the fling is bounded to 0..max offset, and the current offset is truncated
                    // to whole pixels.
                    mScroller.fling((int) mOffset, 0, (int) -velocity, 0, 0, (int) getMaxOffset(), 0, 0);
                    // Schedules the frame whose computeScroll starts advancing the fling.
                    postInvalidateOnAnimation();
                } else {
                    snapToTick();
                }
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never flings; it only snaps.
                snapToTick();
                releaseVelocityTracker();
                return true;
            default:
                // Returning true for every action keeps the rest of the gesture coming to this
                // view.
                return true;
        }
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // When no fling is running there is nothing to advance.
        if (mScroller.isFinished()) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            setOffset(mScroller.getCurrX());
            // A fling stops at an arbitrary pixel, so the last frame snaps to a tick; other frames
            // request the next animation frame.
            if (mScroller.isFinished()) {
                snapToTick();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults to 300 x 70 dp, which resolveSize replaces with an exact parent size or caps at
        // an at-most limit.
        setMeasuredDimension(resolveSize((int) (300 * density), widthMeasureSpec),
                resolveSize((int) (70 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The value under centerX is the current one; tick i is drawn at centerX + i * spacing -
        // offset.
        float centerX = getWidth() / 2f;
        float top = getPaddingTop();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float longTick = height * 0.45f;
        float shortTick = height * 0.25f;
        int totalTicks = Math.round((mMax - mMin) / STEP);
        // Only ticks within half the width on either side are drawn, clamped to 0..totalTicks;
        // e.g. offset 400, centerX 150, spacing 20 gives ticks 12 to 28.
        int first = Math.max(0, (int) Math.floor((mOffset - centerX) / mTickSpacing));
        int last = Math.min(totalTicks, (int) Math.ceil((mOffset + centerX) / mTickSpacing));
        for (int i = first; i <= last; i++) {
            float x = centerX + i * mTickSpacing - mOffset;
            boolean isLong = i % TICKS_PER_LABEL == 0;
            canvas.drawLine(x, top, x, top + (isLong ? longTick : shortTick), mTickPaint);
            if (isLong) {
                float value = round(mMin + i * STEP);
                // Whole values drop the ".0", e.g. 40.0 -> "40", while 30.5 stays "30.5".
                String label = value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
                // The label baseline sits one ascent plus 4 px below the long tick, so the text
                // hangs just under it.
                canvas.drawText(label, x, top + longTick - mTextPaint.getFontMetrics().ascent + 4, mTextPaint);
            }
        }
        // The indicator is drawn last so it sits on top of the ticks, and it is 1.2 times as tall
        // as a long tick.
        canvas.drawLine(centerX, top, centerX, top + longTick * 1.2f, mIndicatorPaint);
    }
}
