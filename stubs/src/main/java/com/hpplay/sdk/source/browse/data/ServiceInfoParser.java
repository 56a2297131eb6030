/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): reads back a receiver saved by
 * LelinkServiceInfo.encode().
 */
package com.hpplay.sdk.source.browse.data;

import com.hpplay.sdk.source.browse.api.BrowserInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceInfoParser {

    public static LelinkServiceInfo parse(JSONObject object) {
        if (object == null) {
            return null;
        }
        LelinkServiceInfo info = new LelinkServiceInfo();
        info.setUid(object.optString("uid", null));
        JSONArray infos = object.optJSONArray("browserInfos");
        if (infos != null) {
            for (int i = 0; i < infos.length(); i++) {
                BrowserInfo browserInfo = BrowserInfo.parse(infos.optJSONObject(i));
                if (browserInfo != null) {
                    info.updateByBroserInfo(browserInfo.type, browserInfo);
                }
            }
        }
        if (info.getName() == null && info.getIp() == null) {
            info.updateByBroserInfo(3, new BrowserInfo(3, object.optString("name", null),
                    object.optString("ip", null), object.optInt("port")));
        }
        return info;
    }
}
