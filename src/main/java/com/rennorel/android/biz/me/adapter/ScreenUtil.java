/*
 * Returns the default display's width in pixels, looked up through the window service ("window" is
 * the value of Context.WINDOW_SERVICE).
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {
    public ScreenUtil() {
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService("window");
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
