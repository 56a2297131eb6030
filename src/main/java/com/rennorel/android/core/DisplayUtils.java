/*
 * Converts between dp and pixels with the current display density and filters repeated taps by
 * time, either across all views or per view id. All click state lives in static fields shared by
 * the whole process.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.util.SparseArray;

public class DisplayUtils {

    private static final long FAST_CLICK_INTERVAL = 500;
    private static long sLastClickTime;
    private static final SparseArray<Long> sLastClickTimes = new SparseArray<>();

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole pixel, away from zero: 10.3 dp at density 2.75 gives 28.325
        // + 0.5, which is cast to 28.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public static int px2dp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * True when called again within 500ms of the last call (any view).
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // Only a call that passes records its time, so taps every 300 ms pass at 0, 600 and 1200
        // ms instead of being blocked forever.
        boolean fast = now - sLastClickTime < FAST_CLICK_INTERVAL;
        if (!fast) {
            sLastClickTime = now;
        }
        return fast;
    }

    /**
     * True when the same view id was clicked within 500ms.
     */
    public static synchronized boolean isFastDoubleClickNew(int id) {
        long now = System.currentTimeMillis();
        Long last = sLastClickTimes.get(id);
        boolean fast = last != null && now - last < FAST_CLICK_INTERVAL;
        if (!fast) {
            sLastClickTimes.put(id, now);
        }
        return fast;
    }
}
