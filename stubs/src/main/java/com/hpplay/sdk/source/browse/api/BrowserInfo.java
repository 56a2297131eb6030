/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): how one receiver was found (type:
 * 1 = LAN search, 3 = local store, 4 = cloud) with the address it answered on.
 */
package com.hpplay.sdk.source.browse.api;

import org.json.JSONObject;

public class BrowserInfo {
    public int type;
    public String name;
    public String ip;
    public int port;

    public BrowserInfo(int type, String name, String ip, int port) {
        this.type = type;
        this.name = name;
        this.ip = ip;
        this.port = port;
    }

    public JSONObject encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("name", name);
            object.put("ip", ip);
            object.put("port", port);
        } catch (Exception ignored) {
        }
        return object;
    }

    public static BrowserInfo parse(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new BrowserInfo(object.optInt("type"), object.optString("name", null),
                object.optString("ip", null), object.optInt("port"));
    }
}
