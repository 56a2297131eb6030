/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): the SDK's log, written to logcat.
 */
package com.hpplay.sdk.source.log;

import android.util.Log;

public class SourceLog {
    private static final String PREFIX = "hpplay-";

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        Log.w(PREFIX + tag, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, String.valueOf(msg), t);
    }
}
