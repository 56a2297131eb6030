/*
 * Writes info-level log lines and formats the message with String.format only when arguments are
 * given.
 */
package com.rennorel.android.skeleton.sensetime;

import android.util.Log;

/**
 * 人体检测相关日志，参数按 String.format 格式化
 */
public class LogUtils {

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    private static String format(String msg, Object... args) {
        // A null message logs as "null", and a bad pattern logs the raw message instead of
        // throwing.
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (Exception e) {
            return msg;
        }
    }
}
