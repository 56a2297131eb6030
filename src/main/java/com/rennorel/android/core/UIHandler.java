/*
 * Static front for one Handler on the main looper. It is created lazily and shared by post,
 * postDelayed and removeCallbacks, so removeCallbacks finds runnables that were posted through the
 * same handler.
 */
package com.rennorel.android.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class UIHandler {

    private static Handler sHandler;

    private static synchronized Handler handler() {
        Looper main = Looper.getMainLooper();
        // The handler is rebuilt only when it is missing or its looper is not the main one.
        if (sHandler == null || sHandler.getLooper() != main) {
            sHandler = new Handler(main);
        }
        return sHandler;
    }

    public static void post(Runnable runnable) {
        handler().post(runnable);
    }

    public static void postDelayed(long delayMillis, Runnable runnable) {
        handler().postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }
}
