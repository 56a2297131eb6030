/*
 * Reads the app's own manifest meta-data through PackageManager and returns the channel value
 * found there. It falls back to the default when the value is missing or empty, or when the
 * package lookup fails.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The distribution channel from the manifest meta-data "CHANNEL"; "official" when it is absent.
 */
public class ChannelManager {

    private static final String META_CHANNEL = "CHANNEL";
    private static final String DEFAULT_CHANNEL = "official";

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(META_CHANNEL);
                // Meta-data that the manifest parses as a number or boolean comes back as a
                // non-String object, so toString() is used; an empty value still falls through to
                // the default.
                if (value != null && value.toString().length() > 0) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.e("ChannelManager", "getChannel " + e.getMessage());
        }
        return DEFAULT_CHANNEL;
    }
}
