/*
 * Builds a fresh map of common request fields from the Robust singleton and app helpers, inserting
 * every entry through put so that no null key or value reaches the map.
 */
package com.rennorel.android.robust.constans;

import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.ChannelManager;
import com.rennorel.android.robust.Robust;

import java.util.HashMap;
import java.util.Map;

public class RobustCommonFieldMap {
    public static Map<String, String> buildCommonFieldMap() {
        Map<String, String> fieldMap = new HashMap<>();
        // Values are read at call time, so a token set later appears only in maps built after that
        // point.
        put(fieldMap, "token", Robust.getInstance().getToken());
        // Without an application context, channel and app_version become empty strings and the
        // managers are never called with null.
        put(fieldMap, "channel", Robust.getInstance().getApplicationContext() == null ? "" : ChannelManager.getChannel(Robust.getInstance().getApplicationContext()));
        put(fieldMap, "app_version", Robust.getInstance().getApplicationContext() == null ? "" : AppManager.getVersionName(Robust.getInstance().getApplicationContext()));
        put(fieldMap, "terminal_id", "2");
        return fieldMap;
    }

    public static void put(Map<String, String> fieldMap, String key, String value) {
        if (fieldMap == null) {
            return;
        }
        if (key == null) {
            return;
        }
        // A null value is stored as an empty string, and a repeated key overwrites the earlier
        // value.
        fieldMap.put(key, value == null ? "" : value);
    }
}
