/*
 * Single shared access point to SharedPreferences, opened in private mode through the application
 * context. The typed getters and setters use the default file, while string access and remove can
 * name another file. Writes go through apply, so they return at once and reach disk in the
 * background. The count helpers keep an int counter in the default file.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences access; without a file name the default file "RennoRel"
 * (BizSPConstants.SP_NAME_DEFAULT) is used.
 */
public class SPManager {

    private static final String SP_NAME_DEFAULT = "RennoRel";

    /**
     * volatile so double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SPManager sInstance;

    public static SPManager getInstance() {
        if (sInstance == null) {
            synchronized (SPManager.class) {
                if (sInstance == null) {
                    sInstance = new SPManager();
                }
            }
        }
        return sInstance;
    }

    private SharedPreferences sp(Context context, String spName) {
        // The application context is preferred; the given context is used only when it has none.
        Context appContext = context.getApplicationContext();
        return (appContext != null ? appContext : context).getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Context context, String key, boolean def) {
        return sp(context, SP_NAME_DEFAULT).getBoolean(key, def);
    }

    public void putBoolean(Context context, String key, boolean value) {
        sp(context, SP_NAME_DEFAULT).edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String key, int def) {
        return sp(context, SP_NAME_DEFAULT).getInt(key, def);
    }

    public void putInt(Context context, String key, int value) {
        sp(context, SP_NAME_DEFAULT).edit().putInt(key, value).apply();
    }

    public long getLong(Context context, String key, long def) {
        return sp(context, SP_NAME_DEFAULT).getLong(key, def);
    }

    public void putLong(Context context, String key, long value) {
        sp(context, SP_NAME_DEFAULT).edit().putLong(key, value).apply();
    }

    public String getString(Context context, String key, String def) {
        return getString(context, SP_NAME_DEFAULT, key, def);
    }

    public String getString(Context context, String spName, String key, String def) {
        return sp(context, spName).getString(key, def);
    }

    public void putString(Context context, String key, String value) {
        putString(context, SP_NAME_DEFAULT, key, value);
    }

    public void putString(Context context, String spName, String key, String value) {
        sp(context, spName).edit().putString(key, value).apply();
    }

    /**
     * Removes the key from the named file, not from the default one.
     */
    public void remove(Context context, String spName, String key) {
        sp(context, spName).edit().remove(key).apply();
    }

    /**
     * Adds step to the counter stored under key.
     */
    public void updateKeyCount(Context context, String key, int step) {
        // Starting from no stored value, two calls with step 1 store 1 and then 2.
        putInt(context, key, getInt(context, key, 0) + step);
    }

    /**
     * True once the counter under key has reached max.
     */
    public boolean isCountMax(Context context, String key, int max) {
        // A missing key counts as 0; for example, a counter of 3 with max 3 gives true.
        return getInt(context, key, 0) >= max;
    }

    /**
     * Sets the counter under key to max, so isCountMax answers true until it is reset.
     */
    public void setCountMax(Context context, String key, int max) {
        putInt(context, key, max);
    }
}
