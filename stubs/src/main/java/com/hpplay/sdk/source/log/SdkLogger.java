/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): the mirror module's log, written to
 * logcat.
 */
package com.hpplay.sdk.source.log;

import android.util.Log;

public class SdkLogger {
    private static final String PREFIX = "hpplay-";

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable t) {
        Log.e(PREFIX + tag, String.valueOf(t), t);
    }
}
