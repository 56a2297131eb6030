/*
 * Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth.model): one answer of
 * the auth helper (code, msg, token, vendorName), passed to listeners as JSON text.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fromJson gives null for null or unparsable text, and a missing key leaves its field null.
 * toJsonString leaves out null fields, because JSONObject.put removes a key whose value is null.
 */
public class TokenRet {
    private String code;
    private String msg;
    private String token;
    private String vendorName;

    public TokenRet() {
    }

    public TokenRet(String code, String msg, String token, String vendorName) {
        this.code = code;
        this.msg = msg;
        this.token = token;
        this.vendorName = vendorName;
    }

    public static TokenRet fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return new TokenRet(object.optString("code", null), object.optString("msg", null),
                    object.optString("token", null), object.optString("vendorName", null));
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("msg", msg);
            object.put("token", token);
            object.put("vendorName", vendorName);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
