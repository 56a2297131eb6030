/*
 * Reads screen sizes from the default display. getMetrics gives the size the app can use, while
 * getAccurateScreenDpi gives the real size including system bars, which the tall-screen test
 * relies on. The status bar height comes from the system dimension resource, with a dp fallback.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen sizes. biz.me.adapter.ScreenUtil has the same getScreenWidth.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        // App-usable width and height, which may leave out system bars, unlike
        // getAccurateScreenDpi.
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * Real size of the display including system bars: {width, height} in px.
     */
    public static int[] getAccurateScreenDpi(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getStatusHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        // 24dp is used when the system has no status_bar_height resource.
        return DisplayUtils.dp2px(context, 24);
    }

    /**
     * A tall "full screen" device: real height to width ratio of 1.97 or more (18:9 and longer
     * screens are 2.0 and up).
     */
    public static boolean isAllScreenDevice(Context context) {
        int[] size = getAccurateScreenDpi(context);
        // Taking min and max makes orientation irrelevant: 1080x2340 gives 2340/1080 ≈ 2.17
        // (true), while 1080x1920 gives 1.78 (false).
        float w = Math.min(size[0], size[1]);
        float h = Math.max(size[0], size[1]);
        // w > 0 guards against dividing by zero.
        return w > 0 && h / w >= 1.97f;
    }

    private static DisplayMetrics getMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
