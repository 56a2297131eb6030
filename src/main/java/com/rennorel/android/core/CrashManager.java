/*
 * Installs a default uncaught-exception handler once per process. It logs the thread name and the
 * full stack trace, then passes the crash on to the handler that was installed before, so the
 * usual crash handling still runs.
 */
package com.rennorel.android.core;

import android.content.Context;

/**
 * Logs uncaught exceptions before handing them to the previous handler.
 */
public class CrashManager {

    private static final String TAG = "CrashManager";
    private static boolean sInited = false;

    public static synchronized void init(Context context, final boolean debug) {
        if (sInited) {
            return;
        }
        sInited = true;
        // Captured before it is replaced; if there was none, the crash is only logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogHelper.e(TAG, "crash in " + t.getName() + (debug ? " (debug)" : "") + ": " + android.util.Log.getStackTraceString(e));
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
