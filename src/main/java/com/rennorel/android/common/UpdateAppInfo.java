/*
 * Serializable holder filled from the update experiment's JSON object; its field names must match
 * that object's keys.
 */
package com.rennorel.android.common;

import java.io.Serializable;

public class UpdateAppInfo implements Serializable {
    public int versionCode;
    public String versionName;
    public String appUrl;
    public boolean isForceUpdate;
    public String updateDesc;
    public String updateTitle;
}
