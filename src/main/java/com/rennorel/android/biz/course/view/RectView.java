/*
 * Draws one rounded-rectangle outline given in camera preview pixels and scales it to this view at
 * draw time. update stores a copy of the rectangle and redraws. setAccompany switches the paint
 * through applyStyle between a white dashed style and a green solid style.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.common.CommonFactory;

/**
 * 站位矩形框：标准站位区域或用户身体所在区域。
 * 矩形坐标与骨骼点相同，为相机预览像素，按 视图宽 / 预览高 缩放到本视图（同 SkeletonViewV4）。
 * 伴练模式（横屏）画白色虚线框，其他为绿色实线框。
 */
public class RectView extends View {

    private static final int NORMAL_COLOR = Color.parseColor("#52C41A");
    private static final int ACCOMPANY_COLOR = Color.parseColor("#CCFFFFFF");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mDrawRect = new RectF();
    private RectF mRect;
    private boolean isAccompany;

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        applyStyle();
    }

    public void setAccompany(boolean isAccompany) {
        this.isAccompany = isAccompany;
        applyStyle();
        invalidate();
    }

    /**
     * @param rect 预览像素坐标下的矩形，null 时清空
     */
    public void update(RectF rect) {
        // Copied so that later changes to the caller's RectF do not move the drawn box.
        mRect = rect == null ? null : new RectF(rect);
        invalidate();
    }

    /**
     * Also called from the constructor, where isAccompany is still false, so a new view starts in
     * the solid style.
     */
    private void applyStyle() {
        float density = getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(3 * density);
        if (isAccompany) {
            mPaint.setColor(ACCOMPANY_COLOR);
            mPaint.setPathEffect(new DashPathEffect(new float[]{10 * density, 6 * density}, 0));
        } else {
            mPaint.setColor(NORMAL_COLOR);
            mPaint.setPathEffect(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty rectangle, with zero or inverted width or height, draws nothing.
        if (mRect == null || mRect.isEmpty()) {
            return;
        }
        // One factor, view width over preview height, scales both axes: for a 1080-wide view and a
        // preview height of 720, the scale is 1.5 and a left edge at 100 is drawn at 150.
        float scale = (float) getWidth() / CommonFactory.CAMERA_PREVIEW_SIZE.getHeight();
        mDrawRect.set(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);
        float radius = 8 * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(mDrawRect, radius, radius, mPaint);
    }
}
