/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served by any registry): what every message
 * handed to the push intent service carries.
 */
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTPushMessage implements Serializable {
    private String mAppid;
    private String mPkgName;
    private String mClientId;

    public String getAppid() {
        return mAppid;
    }

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }
}
