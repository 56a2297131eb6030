/*
 * Number view whose ValueAnimator drives a float. The integer part is the number shown, and the
 * fraction is how far the next number has rolled in. setTargetNumber parses the text, picks the
 * start value and duration by mode, and starts the animation. Each frame goes through setValue,
 * which asks for layout only when the text length changes. onMeasure sizes for the larger of
 * target and current value, and onDraw rolls only the digits that differ between the current and
 * next number.
 */
package com.rennorel.android.biz.course.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import com.rennorel.android.common.CommonFactory;

import java.util.Locale;

/**
 * 数字翻滚视图。setTargetNumber(value, mode)：
 * "INT"：从 0 滚动到目标整数；
 * "SELF_INCREASE"：从当前显示的数滚动到新的目标（目标不大于当前值时直接显示）；
 * "MINUTE_SECOND"：目标为秒数，从 0 滚动，显示为 分:秒。
 * 变化中的数位上下滚动切换。Text that is not a whole number is shown as it is.
 * Text size and colour follow android:textSize / android:textColor.
 */
public class FlipNumberView extends View {

    public static final String MODE_INT = "INT";
    public static final String MODE_SELF_INCREASE = "SELF_INCREASE";
    public static final String MODE_MINUTE_SECOND = "MINUTE_SECOND";

    /**
     * The order is relied on below: index 0 is read as the size and index 1 as the colour.
     */
    private static final int[] TEXT_ATTRS = {android.R.attr.textSize, android.R.attr.textColor};
    /**
     * Durations in milliseconds: a full run from 0 takes 1200 and a self-increase step takes 400.
     */
    private static final int FULL_DURATION = 1200;
    private static final int INCREASE_DURATION = 400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mMode = MODE_INT;
    /* 当前显示的数值（动画中为小数，整数部分为下位数，小数部分为滚动进度） */
    private float mValue;
    private long mTarget;
    /* 非数字时直接显示的文字 */
    private String mPlainText;
    private ValueAnimator mAnimator;

    public FlipNumberView(Context context) {
        this(context, null);
    }

    public FlipNumberView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipNumberView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attributes the text is 28 sp and white.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                getResources().getDisplayMetrics());
        int textColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
            textSize = a.getDimension(0, textSize);
            textColor = a.getColor(1, textColor);
            a.recycle();
        }
        mPaint.setTextSize(textSize);
        mPaint.setColor(textColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Falls back to the default bold typeface if loading the shared one throws.
        try {
            mPaint.setTypeface(CommonFactory.getCommonTextTypeface(context));
        } catch (Exception e) {
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void setTargetNumber(String value, String mode) {
        long target;
        try {
            // Only whole numbers within long range are animated. Input such as "12.5" or "abc"
            // stops any animation and shows as plain text; null shows as empty.
            target = Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            cancelAnim();
            mPlainText = value == null ? "" : value;
            requestLayout();
            invalidate();
            return;
        }
        mPlainText = null;
        // A null mode falls back to INT. Any unknown mode animates from 0 like INT and formats as
        // a plain number.
        mMode = mode == null ? MODE_INT : mode;
        mTarget = target;
        float from;
        int duration;
        if (MODE_SELF_INCREASE.equals(mMode)) {
            // Starts from the number currently shown. A target that is equal or lower, such as 5
            // while 8 shows, is set at once without rolling.
            from = (float) Math.floor(mValue);
            if (target <= from) {
                cancelAnim();
                setValue(target);
                return;
            }
            duration = INCREASE_DURATION;
        } else {
            // INT and MINUTE_SECOND always restart from 0.
            from = 0;
            duration = FULL_DURATION;
        }
        startAnim(from, target, duration);
    }

    private void startAnim(float from, float to, int duration) {
        cancelAnim();
        // mValue is set before the first frame, so the layout requested below measures from the
        // start value.
        mValue = from;
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setValue((float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
        // Layout is requested because the target may need more width than the current text.
        requestLayout();
    }

    private void cancelAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void setValue(float value) {
        // Compares text lengths before and after. Only a change such as 99 to 100 needs a new
        // layout; other frames just redraw.
        String before = format((long) Math.floor(mValue));
        mValue = value;
        if (format((long) Math.floor(mValue)).length() != before.length()) {
            requestLayout();
        }
        invalidate();
    }

    private String format(long value) {
        if (MODE_MINUTE_SECOND.equals(mMode)) {
            // Negative seconds show as 00:00. 125 shows as 02:05, and 6000 shows as 100:00.
            long seconds = Math.max(0, value);
            return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
        }
        return String.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Plain text is measured as it is. Otherwise the larger of target and current value is
        // measured, so the width fits the whole animation.
        String widest = mPlainText != null ? mPlainText : format(Math.max(mTarget, (long) Math.floor(mValue)));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int width = (int) Math.ceil(mPaint.measureText(widest)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Centres one text line vertically in the padded area. The baseline is that line's top
        // minus the ascent.
        float contentTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - lineHeight) / 2f;
        float baseline = contentTop - fm.ascent;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        if (mPlainText != null) {
            canvas.drawText(mPlainText, centerX, baseline, mPaint);
            return;
        }
        long lower = (long) Math.floor(mValue);
        float progress = mValue - lower;
        String current = format(lower);
        String next = format(lower + 1);
        // Nothing rolls on a whole number, or when the next number has more characters. For
        // example, 99.5 draws "99" until the value reaches 100, because the digits cannot be
        // paired by position.
        if (progress <= 0f || next.length() != current.length()) {
            canvas.drawText(current, centerX, baseline, mPaint);
            return;
        }
        // digits that change roll up: the old one leaves upwards, the new one comes from below
        canvas.save();
        // Clips to one line so digits moving out are hidden above and below it.
        canvas.clipRect(0, contentTop, getWidth(), contentTop + lineHeight);
        // Digits are laid out left to right from the left edge of the centred text, each using its
        // own width.
        float x = centerX - mPaint.measureText(current) / 2f;
        for (int i = 0; i < current.length(); i++) {
            String a = String.valueOf(current.charAt(i));
            String b = String.valueOf(next.charAt(i));
            float charWidth = mPaint.measureText(a);
            float charCenter = x + charWidth / 2f;
            if (a.equals(b)) {
                canvas.drawText(a, charCenter, baseline, mPaint);
            } else {
                // At progress 0.25 the old digit is a quarter line up and the new one three
                // quarters of a line below the baseline.
                canvas.drawText(a, charCenter, baseline - lineHeight * progress, mPaint);
                canvas.drawText(b, charCenter, baseline + lineHeight * (1 - progress), mPaint);
            }
            x += charWidth;
        }
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            // A view detached mid-animation jumps to the target, so when it comes back it shows
            // the final number without rolling.
            mValue = mTarget;
        }
    }
}
