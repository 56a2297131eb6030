/*
 * Reads fixed device identity strings from android.os.Build. isHuawei matches one manufacturer
 * name or either of two brand names, ignoring case and tolerating null fields.
 */
package com.rennorel.android.core;

import android.os.Build;

public class DeviceManager {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return (manufacturer != null && manufacturer.equalsIgnoreCase("huawei"))
                || (brand != null && (brand.equalsIgnoreCase("huawei") || brand.equalsIgnoreCase("honor")));
    }
}
