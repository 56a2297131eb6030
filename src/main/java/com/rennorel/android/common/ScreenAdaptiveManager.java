/*
 * Overrides density, scaledDensity and densityDpi in both the application's and the given
 * activity's DisplayMetrics so layout units scale to a design size. setCustomDensity forces a
 * density of 3. The other three methods divide a pixel dimension by half of a design dimension,
 * using fixed small-screen sizes, fixed large-screen sizes, or sizes from the caller. Those three
 * share two static fields: the first call among them records the original density and
 * scaledDensity and registers a callback that refreshes the recorded scaledDensity when the font
 * scale changes. Every call rewrites the metrics, so a later call replaces an earlier one's
 * values.
 */
package com.rennorel.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ScreenUtils;

public class ScreenAdaptiveManager {
    public static final String TAG = ScreenAdaptiveManager.class.getSimpleName();
    /**
     * Small-screen design size: 1624 / 2 = 812 is the divisor in portrait, and 750 / 2 = 375
     * otherwise.
     */
    private static final float SMALLSCREENHIGH = 1624;
    private static final float SMALLSCREENWIDTH = 750;
    /**
     * Large-screen design size: 1920 / 2 = 960 is the divisor in portrait, and 1080 / 2 = 540
     * otherwise, matching the T/R note further down.
     */
    private static final float LARGESCREENWIDTH = 1080;
    private static final float LARGESCREENHIGH = 1920;

    /**
     * Private constructor; all behaviour is in static methods.
     */
    private ScreenAdaptiveManager() {
    }

    public static void setCustomDensity(Activity activity) {
        // A null activity returns before any metrics are touched.
        if (activity == null) {
            return;
        }
        // The application's metrics are changed as well as the activity's, so resources resolved
        // through either context use the same density.
        DisplayMetrics appDisplayMetrics = activity.getApplication().getResources().getDisplayMetrics();

        //计算dpi
        final float targetDensity = 3f;
        final float targetScaledDensity = 3f;
        // 160 dpi corresponds to density 1, so density 3 gives densityDpi 480.
        final int targetDensityDpi = (int) (160 * targetDensity);

        float oldSdensity = sTextScaledDensity;
        float oldDensity = sTextDensity;

        //同时修改application的dpi
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        //同时修改activity的dpi
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    /**
     * 小屏尺寸
     *
     * @param activity
     * @param isPortrait 是否是竖屏
     */
    public static void setCustomDensitySmallScreen(final Activity activity, boolean isPortrait) {
        if (activity == null) {
            return;
        }
        /*
         * px  自适应机型屏幕px宽度
         * pt  自适应机型的pt大小
         * px = pt * density = pt * densityDpi / 160 = scaledDensity * fontScale
         */
        final Application application = activity.getApplication();
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        // A value of 0 means nothing has been recorded yet. All three design-size methods share
        // these statics, so recording and callback registration happen once across them.
        if (sTextDensity == 0) {
            //记录原始 density 与 scaledDensity
            sTextDensity = appDisplayMetrics.density;
            sTextScaledDensity = appDisplayMetrics.scaledDensity;
            // Registered on the application. Created in a static method, the callback captures
            // only the application reference, not the activity.
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(@NonNull Configuration configuration) {
                    // scaledDensity is re-read from the application metrics on any configuration
                    // change that carries a positive fontScale.
                    if (configuration != null) {
                        // 刷新字体缩放系数
                        if (configuration.fontScale > 0) {
                            sTextScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                        }
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        //计算目标值
        final float targetDensity;
        final float targetScaledDensity;
        final int targetDensityDpi;
        //计算dpi
        int displayMetricsWidth = -1;
        // Height is measured only when the configuration is not landscape and the caller asked for
        // portrait. Every other combination, including isPortrait true on a landscape
        // configuration, measures the width.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && isPortrait) {
            //竖屏
            displayMetricsWidth = ScreenUtils.getScreenHeight(activity);
            LogHelper.i(TAG, "getScreenHeight pixels:" + displayMetricsWidth);
        } else {
            //横屏
            displayMetricsWidth = ScreenUtils.getScreenWidth(activity);
            LogHelper.i(TAG, "getScreenWidth pixels:" + displayMetricsWidth);
        }
        if (isPortrait) {
            // isPortrait alone picks the divisor. Example: a portrait height of 2436 px gives 2436
            // / 812 = 3.0, and a width of 1125 px gives 1125 / 375 = 3.0. A landscape
            // configuration with isPortrait true measures width but still divides by 812.
            targetDensity = displayMetricsWidth / (SMALLSCREENHIGH / 2);
        } else {
            targetDensity = displayMetricsWidth / (SMALLSCREENWIDTH / 2);
        }
        // Setting scaledDensity equal to density ties text size to the layout density, so the
        // system font scale no longer enlarges text after this call.
        targetScaledDensity = targetDensity;
        // The cast truncates toward zero: a density of 2.5 gives 400, and 2.999 gives 479.
        targetDensityDpi = (int) (160 * targetDensity);

        float oldSdensity = sTextScaledDensity;
        float oldDensity = sTextDensity;

        //同时修改application的dpi
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        //同时修改activity的dpi
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

    /**
     * 大屏尺寸
     *
     * @param activity
     * @param isPortrait 是否是竖屏
     */
    public static void setCustomDensityLargeScreen(final Activity activity, boolean isPortrait) {
        if (activity == null) {
            return;
        }
        /*
         * px  自适应机型屏幕px宽度
         * pt  自适应机型的pt大小
         * px = pt * density = pt * densityDpi / 160 = scaledDensity * fontScale
         */
        final Application application = activity.getApplication();
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        // Same one-time recording and callback registration as in the small-screen method, sharing
        // the same static fields.
        if (sTextDensity == 0) {
            //记录原始 density 与 scaledDensity
            sTextDensity = appDisplayMetrics.density;
            sTextScaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(@NonNull Configuration configuration) {
                    if (configuration != null) {
                        // 刷新字体缩放系数
                        if (configuration.fontScale > 0) {
                            sTextScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                        }
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        //计算目标值
        final float targetDensity;
        final float targetScaledDensity;
        final int targetDensityDpi;
        //计算dpi
        //T值为1920，R值为960；T值为1080，R值为540
        int displayMetricsWidth = -1;
        // Both branches read widthPixels from the application metrics; only the divisor changes.
        // Example: 1080 px in portrait gives 1080 / 960 = 1.125 and densityDpi 180, while 1920 px
        // in landscape gives about 3.56 and densityDpi 568.
        if (isPortrait) {
            //竖屏
            displayMetricsWidth = appDisplayMetrics.widthPixels;
            targetDensity = displayMetricsWidth / (LARGESCREENHIGH / 2);
        } else {
            //横屏
            displayMetricsWidth = appDisplayMetrics.widthPixels;
            targetDensity = displayMetricsWidth / (LARGESCREENWIDTH / 2);
        }
        targetScaledDensity = targetDensity;
        // Truncating cast, as in the small-screen method.
        targetDensityDpi = (int) (160 * targetDensity);

        float oldSdensity = sTextScaledDensity;
        float oldDensity = sTextDensity;

        //同时修改application的dpi
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        //同时修改activity的dpi
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }


    //Activity 默认Density
    private static float sTextDensity = 0;
    //Activity 默认scaledDensity
    private static float sTextScaledDensity = 0;

    /**
     * Same steps as the large-screen method, with caller-supplied design sizes. Example:
     * designWidth 1920 in portrait with 1080 px wide metrics gives 1.125. A design size of 0 makes
     * targetDensity Infinity, or NaN when widthPixels is also 0, and the int cast then gives
     * Integer.MAX_VALUE or 0.
     */
    public static void setCustomDensityByParams(final Activity activity, boolean isPortrait,
                                                float designWidth, float designHeight) {
        if (activity == null) {
            return;
        }
        /*
         * px  自适应机型屏幕px宽度
         * pt  自适应机型的pt大小
         * px = pt * density = pt * densityDpi / 160 = scaledDensity * fontScale
         */
        final Application application = activity.getApplication();
        final DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        if (sTextDensity == 0) {
            //记录原始 density 与 scaledDensity
            sTextDensity = appDisplayMetrics.density;
            sTextScaledDensity = appDisplayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(@NonNull Configuration configuration) {
                    if (configuration != null) {
                        // 刷新字体缩放系数
                        if (configuration.fontScale > 0) {
                            sTextScaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                        }
                    }
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        //计算目标值
        final float targetDensity;
        final float targetScaledDensity;
        final int targetDensityDpi;
        //计算dpi
        //T值为1920，R值为960；T值为1080，R值为540
        int displayMetricsWidth = -1;
        // The portrait branch divides by designWidth / 2 and the landscape branch by designHeight
        // / 2, while both measure widthPixels.
        if (isPortrait) {
            //竖屏
            displayMetricsWidth = appDisplayMetrics.widthPixels;
            targetDensity = displayMetricsWidth / (designWidth / 2);
        } else {
            //横屏
            displayMetricsWidth = appDisplayMetrics.widthPixels;
            targetDensity = displayMetricsWidth / (designHeight / 2);
        }
        targetScaledDensity = targetDensity;
        targetDensityDpi = (int) (160 * targetDensity);

        float oldSdensity = sTextScaledDensity;
        float oldDensity = sTextDensity;

        //同时修改application的dpi
        appDisplayMetrics.density = targetDensity;
        appDisplayMetrics.scaledDensity = targetScaledDensity;
        appDisplayMetrics.densityDpi = targetDensityDpi;

        final DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();

        //同时修改activity的dpi
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
    }

}
