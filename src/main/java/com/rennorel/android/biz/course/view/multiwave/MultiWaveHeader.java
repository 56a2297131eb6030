/*
 * Animated water-fill view. Each entry in mWaves is drawn as a filled sine curve whose mean height
 * comes from mProgress, clipped to a rounded rectangle and painted with a vertical gradient chosen
 * by level. Waves are drawn in list order with rising opacity, so the last parsed wave is in
 * front. Motion is derived from the time since attachment, not from per-frame steps. onDraw
 * schedules its own next frame while the view is visible and attached, so the animation halts at
 * progress 0 until a setter invalidates again.
 */
package com.rennorel.android.biz.course.view.multiwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 多层水波进度：水面高度为 progress（0~1），水波左右流动，颜色随卡路里等级（1~4）渐变。
 * setWaves 每行（或空格分隔）一条波："offsetX,offsetY,scaleX,scaleY,velocity"，
 * offsetX/offsetY 为 dp 位移，scaleX 为波长相对视图宽度的倍数，scaleY 为振幅倍数，velocity 为流速 dp/秒。
 */
public class MultiWaveHeader extends View {

    /**
     * Amplitude at scaleY 1, converted to pixels with the display density.
     */
    private static final float BASE_AMPLITUDE_DP = 6f;
    private static final float CORNER_DP = 12f;
    /* 各等级的渐变色：上, 下 */
    private static final int[][] LEVEL_COLORS = {
            {Color.parseColor("#5CD6FF"), Color.parseColor("#2E8BFF")},
            {Color.parseColor("#FFE066"), Color.parseColor("#FFB340")},
            {Color.parseColor("#FFA940"), Color.parseColor("#FF7A1A")},
            {Color.parseColor("#FF7875"), Color.parseColor("#F5222D")},
    };

    private static class Wave {
        float offsetX;
        float offsetY;
        float scaleX;
        float scaleY;
        float velocity;
    }

    private final List<Wave> mWaves = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private float mProgress;
    private int mLevel = 1;
    /**
     * Reset on attach, so the phase restarts each time the view is attached.
     */
    private long mStartTime = SystemClock.uptimeMillis();

    public MultiWaveHeader(Context context) {
        this(context, null);
    }

    public MultiWaveHeader(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiWaveHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
        // Default is one wave with no offset, a wavelength equal to the width, a 6 dp amplitude
        // and flow at 25 dp per second.
        setWaves("0,0,1,1,25");
    }

    public void setWaves(String waves) {
        mWaves.clear();
        if (waves != null) {
            // Splits on any whitespace. An empty string yields a single empty entry that fails the
            // field check, leaving no waves, so nothing is painted.
            for (String line : waves.trim().split("\\s+")) {
                String[] parts = line.split(",");
                // Entries with fewer than five comma fields are dropped, and fields after the
                // fifth are ignored.
                if (parts.length < 5) {
                    continue;
                }
                try {
                    Wave wave = new Wave();
                    wave.offsetX = Float.parseFloat(parts[0]);
                    wave.offsetY = Float.parseFloat(parts[1]);
                    wave.scaleX = Float.parseFloat(parts[2]);
                    wave.scaleY = Float.parseFloat(parts[3]);
                    wave.velocity = Float.parseFloat(parts[4]);
                    mWaves.add(wave);
                } catch (NumberFormatException ignored) {
                    // a malformed wave line is skipped
                }
            }
        }
        invalidate();
    }

    /**
     * @param level 卡路里等级 1~4，超出范围按最近的等级
     */
    public void setGradientStatus(int level) {
        // Out-of-range levels are clamped, e.g. 0 -> 1 and 7 -> 4.
        mLevel = Math.max(1, Math.min(LEVEL_COLORS.length, level));
        // The colours are baked into the LinearGradient, so a new shader is needed for them to
        // change.
        updateShader();
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both the gradient and the rounded clip depend on the view size, so they are rebuilt on
        // every resize.
        updateShader();
        float radius = CORNER_DP * getResources().getDisplayMetrics().density;
        mClipPath.reset();
        mRect.set(0, 0, w, h);
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
    }

    private void updateShader() {
        int[] colors = LEVEL_COLORS[mLevel - 1];
        // Using at least 1 px avoids a zero-length gradient when this runs before layout.
        mPaint.setShader(new LinearGradient(0, 0, 0, Math.max(1, getHeight()), colors[0], colors[1],
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mStartTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn when the view is empty or progress is zero, and since this returns
        // before the redraw request below, frames stop too.
        if (width <= 0 || height <= 0 || mProgress <= 0f) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float seconds = (SystemClock.uptimeMillis() - mStartTime) / 1000f;
        // Y of the water surface from the top, e.g. progress 0.25 on a 200 px view gives 150.
        float level = height * (1 - mProgress);
        // The clip is limited to this save/restore pair so later drawing is not clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        int count = mWaves.size();
        for (int w = 0; w < count; w++) {
            Wave wave = mWaves.get(w);
            // A non-positive scaleX falls back to the view width, and the 1 px floor keeps the
            // division below defined.
            float waveLength = Math.max(1f, width * (wave.scaleX <= 0 ? 1 : wave.scaleX));
            float amplitude = BASE_AMPLITUDE_DP * density * wave.scaleY;
            // at a full tank the waves flatten out so the top is filled
            if (mProgress >= 1f) {
                amplitude = 0;
            }
            // The phase grows with time; e.g. velocity 25 at density 2 shifts 100 px after 2 s. A
            // growing shift moves crests toward smaller x, to the left.
            float shift = wave.offsetX * density + wave.velocity * density * seconds;
            float baseY = level + wave.offsetY * density;
            mPath.reset();
            // The path starts at the bottom-left, traces the surface, then closes along the
            // bottom-right, so the fill covers everything below the curve.
            mPath.moveTo(0, height);
            // About 60 samples across the width, never closer than 2 px. The loop runs one step
            // past the width so the curve reaches the right edge.
            float stepX = Math.max(2f, width / 60f);
            for (float x = 0; x <= width + stepX; x += stepX) {
                double angle = 2 * Math.PI * (x + shift) / waveLength;
                mPath.lineTo(x, (float) (baseY + amplitude * Math.sin(angle)));
            }
            mPath.lineTo(width, height);
            mPath.close();
            // back waves are lighter, the front one is solid
            mPaint.setAlpha(count == 1 ? 255 : (int) (255 * (0.45f + 0.55f * w / (count - 1))));
            // The alpha set just above rises linearly from 0.45 to 1 across the list, e.g. three
            // waves get 114, 184 and 255; a single wave is opaque.
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();
        // Requests the next frame only while visible and attached, so a hidden or detached view
        // stops animating.
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
