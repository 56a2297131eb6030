/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): one receiver (TV) found by a search,
 * with the ways it was found (browser infos by type). encode() is the form the local store keeps.
 */
package com.hpplay.sdk.source.browse.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class LelinkServiceInfo {
    private String mUid;
    private String mName;
    private String mIp;
    private int mPort;
    private final Map<Integer, BrowserInfo> mBrowserInfos = new TreeMap<>();

    public LelinkServiceInfo() {
    }

    public LelinkServiceInfo(int type, BrowserInfo info) {
        updateByBroserInfo(type, info);
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getName() {
        return mName;
    }

    public String getIp() {
        return mIp;
    }

    public Map<Integer, BrowserInfo> getBrowserInfos() {
        return mBrowserInfos;
    }

    /** Keeps info under type and takes its name and address as the receiver's current ones. */
    public void updateByBroserInfo(int type, BrowserInfo info) {
        if (info == null) {
            return;
        }
        mBrowserInfos.put(type, info);
        if (info.name != null) {
            mName = info.name;
        }
        if (info.ip != null) {
            mIp = info.ip;
            mPort = info.port;
        }
    }

    public JSONObject encode() {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", mUid);
            object.put("name", mName);
            object.put("ip", mIp);
            object.put("port", mPort);
            JSONArray infos = new JSONArray();
            for (BrowserInfo info : mBrowserInfos.values()) {
                infos.put(info.encode());
            }
            object.put("browserInfos", infos);
        } catch (Exception ignored) {
        }
        return object;
    }

    @Override
    public String toString() {
        return "LelinkServiceInfo{uid=" + mUid + ", name=" + mName + ", ip=" + mIp + ":" + mPort + "}";
    }
}
