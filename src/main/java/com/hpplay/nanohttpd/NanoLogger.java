/*
 * Sends every message to the Android log under one fixed tag, with the module name joined to an
 * "api:msg" text that formatMessage builds. Each level has plain and "2" variants that do the same
 * thing. Only the two IfEnabled methods read the shared static debugEnabled flag, which
 * setDebugEnabled switches at runtime. All other methods log no matter how the flag is set.
 */
package com.hpplay.nanohttpd;

import android.util.Log;

/**
 * 日志类
 */
public class NanoLogger {
    /**
     * Each method passes this as the tag, so every message from this class can be filtered under
     * one tag.
     */
    private static final String LOG_TAG = "mediacast-java";
    /**
     * This prefix is joined straight to the formatted text with no separator, so api "Server" and
     * msg "up" log as "NanoHTTPDServer:up".
     */
    private static final String MODULE_NAME = "NanoHTTPD";
    /**
     * It starts off, so verboseIfEnabled and debugIfEnabled stay silent until
     * setDebugEnabled(true) is called.
     */
    private static boolean debugEnabled = false;

    /**
     * Only verboseIfEnabled and debugIfEnabled read this flag; the other levels are not affected
     * by it.
     */
    public static void setDebugEnabled(boolean enable) {
        debugEnabled = enable;
    }

    public static void verboseIfEnabled(String api, String msg) {
        if (debugEnabled) {
            Log.v(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
        }
    }

    public static void verbose(String api, String msg) {
        Log.v(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void verbose(String api, String msg, Throwable t) {
        Log.v(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    /**
     * It logs exactly as verbose(api, msg, t) does; the other "2" methods likewise match their
     * plain versions.
     */
    public static void verbose2(String api, String msg, Throwable t) {
        Log.v(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void debugIfEnabled(String api, String msg) {
        if (debugEnabled) {
            Log.d(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
        }
    }

    public static void debug(String api, String msg) {
        Log.d(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void debug(String api, String msg, Throwable t) {
        Log.d(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void debug2(String api, String msg, Throwable t) {
        Log.d(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void info(String api, String msg) {
        Log.i(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void info2(String api, String msg) {
        Log.i(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void info(String api, String msg, Throwable t) {
        Log.i(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void info2(String api, String msg, Throwable t) {
        Log.i(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void warn(String api, String msg) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void warn2(String api, String msg) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void warn(String api, String msg, Throwable t) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void warn2(String api, String msg, Throwable t) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    /**
     * A null message becomes an empty string, so only "NanoHTTPD" plus api and ":" is logged,
     * followed by the stack trace.
     */
    public static void warn(String api, Throwable t) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, null), t);
    }

    public static void warn2(String api, Throwable t) {
        Log.w(LOG_TAG, MODULE_NAME + formatMessage(api, null), t);
    }

    public static void error(String api, String msg) {
        Log.e(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void error2(String api, String msg) {
        Log.e(LOG_TAG, MODULE_NAME + formatMessage(api, msg));
    }

    public static void error(String api, String msg, Throwable t) {
        Log.e(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    public static void error2(String api, String msg, Throwable t) {
        Log.e(LOG_TAG, MODULE_NAME + formatMessage(api, msg), t);
    }

    /**
     * Each null becomes "" so the log never shows "null": (null, "x") gives ":x" and (null, null)
     * gives ":".
     */
    private static String formatMessage(String src, String msg) {
        src = src == null ? "" : src;
        msg = msg == null ? "" : msg;
        return src + ":" + msg;
    }
}
