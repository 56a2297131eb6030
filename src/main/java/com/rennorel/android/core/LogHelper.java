/*
 * Static wrappers over android.util.Log at info and error level. String.valueOf turns a null
 * message into "null", because Log rejects a null message.
 */
package com.rennorel.android.core;

import android.util.Log;

/**
 * App log lines through android.util.Log; the one-argument form uses a fixed tag.
 */
public class LogHelper {

    private static final String DEFAULT_TAG = "RennoRel";

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
