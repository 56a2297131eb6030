/*
 * Builds a new map of request fields shared by every call: login token, channel, app version, OS
 * version and phone model from the manager classes, plus fixed language and terminal id values.
 * Each one goes through put, so a missing value still leaves its key in the map.
 */
package com.rennorel.android.http;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.ChannelManager;
import com.rennorel.android.core.DeviceManager;

import java.util.HashMap;
import java.util.Map;

public class BizCommonFieldMap {

    public static Map<String, String> buildCommonFieldMap() {
        Map<String, String> map = new HashMap<>();

        put(map, BizHttpConstants.TOKEN, LoginController.getToken());
        put(map, BizHttpConstants.CHANNEL, ChannelManager.getChannel(BizApplication.getInstance()) );
        put(map, BizHttpConstants.APP_VERSION, AppManager.getVersionName(BizApplication.getInstance()));
        put(map, BizHttpConstants.OS_VERSION, DeviceManager.getSystemVersion());
        put(map, BizHttpConstants.LANGUAGE, "zh");
        put(map, BizHttpConstants.TERMINAL_ID, "2");
        put(map, BizHttpConstants.PHONE_MODEL, DeviceManager.getSystemModel());
        return map;
    }

    /**
     * Does nothing for a null map or null key, and stores a null value as an empty string, so a
     * null token is sent as token="" rather than the key being dropped.
     */
    public static void put(Map<String, String> map, String key, String value) {
        if (map == null) {
            return;
        }

        if (key == null) {
            return;
        }

        if (value == null) {
            value = "";
        }

        map.put(key, value);
    }
}
