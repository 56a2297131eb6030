/*
 * Stand-in for VoiceWaveView (the app's build with addBodyDynamic): a bar wave. Each
 * addBodyDynamic(value, minValue) pushes one bar of value percent of the view height (never
 * drawn below minValue percent) at the right end; the oldest bars scroll off the left.
 */
package me.xfans.lib.voicewaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceWaveView extends View {
    private static final int MAX_BARS = 30;

    private final LinkedList<Integer> mBars = new LinkedList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VoiceWaveView(Context context) {
        this(context, null);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void addBodyDynamic(int value, int minValue) {
        int height = Math.max(Math.min(value, 100), Math.max(minValue, 0));
        mBars.add(height);
        while (mBars.size() > MAX_BARS) {
            mBars.removeFirst();
        }
        invalidate();
    }

    /** Bar heights in percent, oldest first. */
    public List<Integer> getBars() {
        return new ArrayList<>(mBars);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || mBars.isEmpty()) {
            return;
        }
        float slot = (float) width / MAX_BARS;
        float barWidth = slot * 0.6f;
        float x = width - slot * mBars.size();
        float centerY = height / 2f;
        for (int bar : mBars) {
            float half = height * bar / 200f;
            canvas.drawRect(x + (slot - barWidth) / 2, centerY - half, x + (slot + barWidth) / 2, centerY + half, mPaint);
            x += slot;
        }
    }
}
