/*
 * Stand-in for MobSDK (com.mob.MobSDK, not served by any registry): the SDK's context is the
 * running Application (the real SDK finds it by itself at start, without an init call).
 */
package com.mob;

import android.app.Application;
import android.content.Context;

public class MobSDK {
    private static volatile Context sContext;

    public static Context getContext() {
        if (sContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Application) {
                    sContext = (Application) app;
                }
            } catch (Exception ignored) {
            }
        }
        return sContext;
    }
}
