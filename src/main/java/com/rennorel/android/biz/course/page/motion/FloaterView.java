/*
 * Custom view that draws each range given to setList as an oval. An oval is outlined normally and
 * filled for 400 ms after touchFloater names its rangeId. setList copies the non-null ranges,
 * recomputes a single scale factor from the preview size and the given width, and redraws.
 * touchFloater records the time and schedules a second redraw for when the highlight ends. onDraw
 * compares each recorded time with now, so old entries stay in the map but draw as normal
 * outlines.
 */
package com.rennorel.android.biz.course.page.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.CommonFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动作浮层：在人像上画出需要触碰的区域（RangeModel，maskLayer 坐标），被触碰的浮层高亮一下。
 * maskLayer 坐标按 视图宽 / 预览短边（或长边，横屏时）缩放到本视图。
 */
public class FloaterView extends View {

    private static final long HIGHLIGHT_MS = 400;

    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTouchedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RangeModel> mRangeList = new ArrayList<>();
    /**
     * Last touch time per rangeId. Entries are only ever overwritten, never removed.
     */
    private final Map<Integer, Long> mTouchedTime = new HashMap<>();
    private float mScale = 1.0f;

    public FloaterView(Context context) {
        this(context, null);
    }

    public FloaterView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloaterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mNormalPaint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke width converted to pixels.
        mNormalPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mNormalPaint.setColor(Color.parseColor("#CCDEFF24"));
        mTouchedPaint.setStyle(Paint.Style.FILL);
        mTouchedPaint.setColor(Color.parseColor("#99DEFF24"));
    }

    /**
     * @param width 本视图的宽度（像素）
     */
    public void setList(List<RangeModel> rangeList, int width) {
        // The caller's list is copied, so later changes to it do not affect drawing; null entries
        // are dropped.
        mRangeList.clear();
        if (rangeList != null) {
            for (RangeModel range : rangeList) {
                if (range != null) {
                    mRangeList.add(range);
                }
            }
        }
        float cameraScale = CommonFactory.getCameraScale();
        // Orientation comes from the view's current size, so before layout both sides are 0 and
        // the view counts as portrait.
        boolean isPortrait = getHeight() >= getWidth();
        // Example: with a 1280x720 preview and a camera scale of 2 in portrait, base is 360, and a
        // width of 1080 gives mScale 3.
        float base = (isPortrait ? CommonFactory.CAMERA_PREVIEW_SIZE.getHeight() : CommonFactory.CAMERA_PREVIEW_SIZE.getWidth()) / cameraScale;
        // A zero base or width keeps the scale at 1 instead of dividing by zero.
        mScale = base > 0 && width > 0 ? width / base : 1.0f;
        invalidate();
    }

    public void touchFloater(int rangeId) {
        mTouchedTime.put(rangeId, System.currentTimeMillis());
        invalidate();
        // The delayed invalidate redraws the range without its fill once the highlight window has
        // passed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, HIGHLIGHT_MS);
    }

    public int getFloaterCount() {
        return mRangeList.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        for (RangeModel range : mRangeList) {
            RectF rect = new RectF(range.originX * mScale, range.originY * mScale,
                    (range.originX + range.width) * mScale, (range.originY + range.height) * mScale);
            Long touched = mTouchedTime.get(range.rangeId);
            // Highlighted only while the touch is less than HIGHLIGHT_MS old.
            boolean highlight = touched != null && now - touched < HIGHLIGHT_MS;
            canvas.drawOval(rect, highlight ? mTouchedPaint : mNormalPaint);
        }
    }
}
