/*
 * Small app-level helpers: a cached debuggable flag, the installed version name, and a jump to the
 * app market. The debug flag must be set once through syncIsDebug; until then isDebug reports
 * false.
 */
package com.rennorel.android.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppManager {

    /**
     * Stays false until syncIsDebug runs.
     */
    private static boolean sIsDebug = false;

    /**
     * Reads the debuggable flag of the installed app once at start.
     */
    public static void syncIsDebug(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        sIsDebug = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package cannot be found, so callers never get an
            // exception.
            return "";
        }
    }

    /**
     * Opens this app's page in the phone's app market.
     */
    public static void openApplicationMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed when the context is not an Activity, which cannot start an activity without a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device with no market app gets a toast instead of a crash.
            ToastManager.show(context, "未找到应用市场");
        }
    }
}
