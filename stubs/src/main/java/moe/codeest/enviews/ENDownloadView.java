/*
 * Stand-in for ENViews' ENDownloadView: the player's loading indicator. A plain view that draws a
 * ring while loading (start) and nothing once reset.
 */
package moe.codeest.enviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ENViews' ENDownloadView animates an arrow and a progress arc and has end and reset states too;
 * this one only draws a still ring while downloading.
 */
public class ENDownloadView extends View {
    public static final int STATE_PRE = 0;
    public static final int STATE_DOWNLOADING = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState = STATE_PRE;

    public ENDownloadView(Context context) {
        this(context, null);
    }

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
    }

    public void start() {
        mState = STATE_DOWNLOADING;
        invalidate();
    }

    public void reset() {
        mState = STATE_PRE;
        invalidate();
    }

    public int getCurrentState() {
        return mState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mState == STATE_DOWNLOADING) {
            float r = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(r, 1f), mPaint);
        }
    }
}
