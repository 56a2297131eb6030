/*
 * Draws a ring of up to 36 dots that grows one dot at a time to show a 0–100 score, with a bitmap
 * painted through the dots. setScore turns the score into a dot count, and startAnim turns that
 * count into a time budget and a per-tick delay. A main-looper Handler then adds one dot per tick
 * and redraws until the budget runs out. onDraw paints the dots into an offscreen layer and then
 * draws the bitmap with SRC_IN, so the bitmap only shows where dots are.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;

public class MagicCirclePointView extends View {
    private static final int DEF_POINT_COUNT = 36;
    //默认时长  毫秒
    private static final int MAX_DURATION = 1200;
    private static final int MIN_DURATION = 400;
    /**
     * Remaining time budget in milliseconds. Each tick subtracts durationOffset, and a dot is
     * added only while the result stays at or above 0.
     */
    private int curDurtion = MIN_DURATION;
    private PorterDuffXfermode xfermode;
    private static final int MSG_START_TIMER = 100;

    private float mSize;
    private static final int DEF_SIZE = 400;
    /**
     * Bitmap shown through the dot mask; drawSrcBitmap scales it from its full size to mSize by
     * mSize.
     */
    private Bitmap mSrcRect;

    private int mBitmapWidth;
    private int mBitmapHeight;
    private static final int DEF_POINT_DIAM = 40;
    private float mPointD = DEF_POINT_DIAM;
    //当前点数
    private int mCurPointCount = 0;
    /**
     * Delay between ticks in milliseconds, set by startAnim as the time budget divided by the dot
     * count.
     */
    private int durationOffset = 0;
    /**
     * setScore sets this for scores of 95 or more; every dot then keeps the paint's full alpha
     * instead of fading.
     */
    private boolean isShowAll = false;

    public MagicCirclePointView(Context context) {
        this(context, null);

    }

    public MagicCirclePointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicCirclePointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        obtainStyledAttributes(attrs);
        initSrcBitmap(context);
    }


    private void obtainStyledAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.magicCirclePointView);

        // 下标0：点直径(dp)，下标1：控件尺寸(dp)
        int ptsize = typedArray.getInteger(0, DEF_POINT_DIAM);
        // dp2px converts both values, so mPointD and mSize are in pixels from here on.
        mPointD = DisplayUtils.dp2px(getContext(), ptsize);
        int sizedp = typedArray.getInteger(1, DEF_SIZE);
        mSize = DisplayUtils.dp2px(getContext(), sizedp);

        typedArray.recycle();
    }

    private void initSrcBitmap(Context context) {
        mSrcRect = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_magic_circle_new);
        mBitmapWidth = mSrcRect.getWidth();
        mBitmapHeight = mSrcRect.getHeight();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    private void prepreCalculate() {
        int bandwidth = Math.min(mBitmapWidth, mBitmapHeight);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            int dw = (int) (getPaddingRight() + getPaddingLeft() + mSize);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY);
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            int dh = (int) (getPaddingTop() + getPaddingBottom() + mSize);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Whatever the specs were, the measured size ends up as mSize by mSize, so padding and
        // parent constraints do not change the final size.
        setMeasuredDimension((int) mSize, (int) mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A fresh paint each frame means the alpha and xfermode set while drawing never carry over
        // to the next frame.
        Paint paint = new Paint();
        paint.setFilterBitmap(false);

        // Dots and bitmap are composited in this offscreen layer, so SRC_IN mixes only with the
        // dots and not with whatever lies behind the view.
        canvas.saveLayer(0,0, mSize, mSize, null, Canvas.ALL_SAVE_FLAG);

        drawPoint(canvas, paint);

        if (xfermode != null) {
            // SRC_IN keeps bitmap pixels only where the layer already has dot pixels, weighted by
            // the dots' alpha.
            paint.setXfermode(xfermode);
        }


        drawSrcBitmap(canvas, paint);
    }


    private void drawPoint(Canvas canvas, Paint paint) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Alpha step per dot, so the dots go from faint to nearly opaque along the ring. With 18
        // dots the step is round(255/18) = 14, and dot i gets 14·i, ending at 252.
        int trans = Math.round(255.f / mCurPointCount);
        // The first dot sits at 90 degrees, which is the bottom of the ring because the canvas y
        // axis points down. Each next dot is 10 degrees further on, so 36 dots close the circle.
        int angle = 90;
        for (int i = 1; i < mCurPointCount+1; i++) {
            float radius = (float) Math.toRadians(angle);
            // Ring radius is half the size minus 0.8 of a dot diameter, which keeps the dots
            // inside the view.
            float pointX = mSize / 2 + (float) Math.cos(radius) * (mSize / 2 - mPointD * 0.8f);
            float pointY = mSize / 2 + (float) Math.sin(radius) * (mSize / 2 - mPointD * 0.8f);
            if (isShowAll) {
            } else {
                int transpency = trans * i;
                transpency = Math.min(transpency, 255);
                paint.setAlpha(transpency);
            }
            canvas.drawCircle(pointX, pointY, mPointD/2, paint);
            angle += 10;
            //计算下一个绘制圆点的位置
            if (angle >= 360) {
                angle = 0;
            }
        }
    }

    private void drawSrcBitmap(Canvas canvas, Paint paint) {
        // The bitmap is drawn at full alpha, and the dots' own alpha still shapes it through
        // SRC_IN.
        paint.setAlpha(255);
        Rect src = new Rect(0, 0, mBitmapWidth, mBitmapHeight);
        RectF dst = new RectF(0, 0, mSize, mSize);
        canvas.drawBitmap(mSrcRect, src, dst, paint);
    }

    /**
     * Each MSG_START_TIMER tick spends durationOffset of the budget, adds a dot and schedules the
     * next tick durationOffset later. The first tick that drives the budget below 0 adds nothing
     * and ends the chain.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_TIMER) {
                curDurtion -= durationOffset;
                if (curDurtion >= 0) {
                    mCurPointCount += 1;
                    postInvalidate();
                    final Message msg1 = handler.obtainMessage(MSG_START_TIMER);
                    handler.sendMessageDelayed(msg1, durationOffset);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The budget is count·1200/36 ms but at least 400 ms. For count 18 that is max(400, 600) = 600
     * ms with an offset of 600/18 = 33 ms; the ticks leave 567, 534 … 6 and then −27, which gives
     * exactly 18 dots. For count 2 the budget is 400 and the offset 200; the ticks leave 200, 0
     * and −200, which gives 2 dots. Any pending tick is removed first, so two chains never run
     * together.
     */
    private synchronized void startAnim(int count) {
        if (handler != null) {
            //总共循环count次
            curDurtion =  Math.max(MIN_DURATION, Math.round(count * (float) MAX_DURATION / DEF_POINT_COUNT));
            durationOffset = curDurtion / count;
            handler.removeMessages(MSG_START_TIMER);
            Message msg = handler.obtainMessage(MSG_START_TIMER);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs the same tick chain with a budget given by the caller; a count of 0 throws
     * ArithmeticException from the division.
     */
    private synchronized void startAnim(int duration, int count) {
        if (handler != null) {
            //总共循环count次
            curDurtion = duration;
            durationOffset = duration / count;
            handler.removeMessages(MSG_START_TIMER);
            Message msg = handler.obtainMessage(MSG_START_TIMER);
            handler.sendMessage(msg);
        }
    }

    /**
     * 设置当前分数，100分制
     */
    public synchronized void setScore(float score) {
        // A score of 50 gives ceil(0.5·36) = 18 dots, and any score of 95 or above jumps to all
        // 36.
        int scoreCount = (int)Math.ceil(score / 100 * DEF_POINT_COUNT);
        if (score >= 95) {
            isShowAll = true;
            scoreCount = 36;
        } else {
            isShowAll = false;
        }
        // At least one dot, so startAnim never divides by zero.
        scoreCount = scoreCount == 0 ? 1 : scoreCount;
        mCurPointCount = 0;
        // This uses integer arithmetic, and startAnim then sets curDurtion again from the same
        // count.
        int allTime = Math.round(scoreCount * MAX_DURATION / DEF_POINT_COUNT);
        allTime = allTime <= MIN_DURATION ? MIN_DURATION : allTime;
        curDurtion = allTime;

        startAnim(scoreCount);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSrcRect == null) {
            initSrcBitmap(getContext());
        }
        // Resumes a chain that detaching cut off, but only if a score has been set (durationOffset
        // > 0) and the budget is not yet spent.
        if (handler != null && durationOffset > 0 && curDurtion >= 0) {
            handler.removeMessages(MSG_START_TIMER);
            handler.sendEmptyMessageDelayed(MSG_START_TIMER, durationOffset);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached, the bitmap is recycled and pending ticks are dropped; both are restored
        // when the view is attached again.
        if (mSrcRect != null) {
            mSrcRect.recycle();
            mSrcRect =null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
