/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): the SDK's key/value store. It keeps the
 * values in the SharedPreferences file "hpplay_source" once LelinkSourceSDK.bindSdk gave it a
 * Context, in memory before that.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Preference {
    private static volatile Preference sInstance;
    private final Map<String, String> mMemory = new HashMap<>();
    private SharedPreferences mPreferences;

    public static Preference getInstance() {
        if (sInstance == null) {
            synchronized (Preference.class) {
                if (sInstance == null) {
                    sInstance = new Preference();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        if (context != null && mPreferences == null) {
            mPreferences = context.getApplicationContext().getSharedPreferences("hpplay_source", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPreferences.edit();
            for (Map.Entry<String, String> entry : mMemory.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
            mMemory.clear();
        }
    }

    public synchronized String get(String key, String defaultValue) {
        if (mPreferences != null) {
            return mPreferences.getString(key, defaultValue);
        }
        return mMemory.containsKey(key) ? mMemory.get(key) : defaultValue;
    }

    public synchronized void put(String key, String value) {
        if (mPreferences != null) {
            mPreferences.edit().putString(key, value).apply();
        } else {
            mMemory.put(key, value);
        }
    }
}
