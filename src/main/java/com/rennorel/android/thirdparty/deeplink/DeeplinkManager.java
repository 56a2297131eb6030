/*
 * Captures a deep link's channel and control parameters, keeps them as JSON in shared preferences,
 * and later sends them with the common request fields through the bindCoachPlus request.
 * MiddleActivity stores the model with saveDeeplinkModel. bindCoachPlus reads it back through
 * getDeeplinkModelFromSP, and any server response deletes it with removeDeeplinkModel. The
 * singleton holds a retry count and an in-flight flag that bindCoachPlus and its callbacks share.
 * init must run before setImmediate, because setImmediate acts only when LinkedME already has an
 * instance.
 */
package com.rennorel.android.thirdparty.deeplink;

import android.content.Context;
import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.google.gson.JsonObject;
import com.microquation.linkedme.android.LinkedME;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeeplinkManager {
    private static final String TAG = DeeplinkManager.class.getSimpleName();

    private static volatile DeeplinkManager instance;

    /**
     * Uses double-checked locking; the volatile field keeps another thread from seeing a partly
     * built instance.
     */
    public static DeeplinkManager getInstance() {
        if (instance == null) {
            synchronized (DeeplinkManager.class) {
                if (instance == null) {
                    instance = new DeeplinkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the LinkedME SDK and turns on its debug mode only when bIsDebug is set. Links go
     * to the activity class named by sDefaultCls, and immediate handling starts off until
     * setImmediate is called.
     */
    public static void init(Context context, boolean bIsDebug, String sDefaultCls){
        LinkedME.getInstance(context, "LINKEDME_APP_KEY_PLACEHOLDER");

        if(bIsDebug) {
            LinkedME.getInstance().setDebug();
        }
        LinkedME.getInstance().setImmediate(false);
        LinkedME.getInstance().setHandleActivity(sDefaultCls);
    }

    public static void setImmediate() {
        if (LinkedME.getInstance() != null) {
            LinkedME.getInstance().setImmediate(true);
        }
    }

    /**
     * Counts automatic retries after failures, and onFailure stops at 2. From 0, a failure retries
     * and makes it 1, the next makes it 2, and the third failure gives up, so at most three
     * requests are sent.
     */
    private int retry = 0;
    /**
     * Is true while a request is outstanding so that repeated calls don't send duplicates; both
     * callbacks clear it.
     */
    private boolean isRequest = false;
    public void bindCoachPlus() {
        LogHelper.i(TAG, "bindCoachPlus start");
        DeeplinkModel deeplinkModel = getDeeplinkModelFromSP();
        // A null result means nothing is stored, or the stored model had neither params nor a
        // channel.
        if (deeplinkModel == null) {
            LogHelper.i(TAG, "bindCoachPlus deeplinkModel is null");
            return;
        }
        if (isRequest) {
            LogHelper.i(TAG, "bindCoachPlus isRequest");
            return;
        }

        // The common fields go in first, and link params with a null key or a key already present
        // are skipped. For example, a link param named "deepLinkChannel" is dropped in favour of
        // the model's channel.
        Map paramsMap = BizCommonFieldMap.buildCommonFieldMap();
        paramsMap.put("deepLinkChannel", deeplinkModel.channel);

        Map<String, String> params = deeplinkModel.params;
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey() == null || paramsMap.containsKey(entry.getKey())) {
                continue;
            }
            paramsMap.put(entry.getKey(), entry.getValue());
        }

        BizRequest.getInstance().bindCoachPlus(paramsMap, new RequestListener<BaseModel<JsonObject>>() {
            @Override
            public void onResponse(BaseModel<JsonObject> obj) {
                // The stored model is removed on any response, even an invalid one, so only a
                // failure leads to another attempt.
                try {
                    isRequest = false;
                    removeDeeplinkModel();
                    if (ObjectHelper.isIllegal(obj)) {
                        return;
                    }
                    // Only a valid response sets the coach_bind_show_red_dot preference.
                    if (!obj.isIllegal()) {
                        SPManager.getInstance().putBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", true);
                    }
                } catch (Exception e) {
                    AlertManager.show(BizApplication.getInstance().getApplicationContext(), "bindCoachPlus onResponse " + e.getMessage(), null);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.i(TAG, "bindCoachPlus onFailure " + throwable.getMessage());
                isRequest = false;
                if (retry >= 2) {
                    LogHelper.i(TAG, "bindCoachPlus onFailure retry reached maximum limit");
                    return;
                }
                // The retry reads the model from preferences again, and it is still there because
                // only onResponse removes it.
                bindCoachPlus();
                retry++;
            }
        });
        isRequest = true;
    }

    /**
     * Holds the stored form of a deep link: the link's channel and its control parameters.
     */
    public static class DeeplinkModel extends BaseModel {
        public String channel;
        public HashMap<String, String> params;
    }

    public void saveDeeplinkModel(Context context, DeeplinkModel deeplinkModel) {
        if (deeplinkModel == null) {
            return;
        }
        // Writes the model under "deeplink_model" in the "RennoRel" preferences, replacing any
        // earlier link.
        String json = GsonManager.toJson(deeplinkModel);
        SPManager.getInstance().putString(context, "RennoRel", "deeplink_model", json);
        LogHelper.i(TAG, "saveDeeplinkModel done");
    }

    public DeeplinkModel getDeeplinkModelFromSP() {
        String deeplinkModelJson = SPManager.getInstance().getString(BizApplication.getInstance(), "RennoRel", "deeplink_model", "");
        if (TextUtils.isEmpty(deeplinkModelJson)) {
            return null;
        }
        LogHelper.i(TAG, "getDeeplinkModelFromSP json " + deeplinkModelJson);
        DeeplinkModel deeplinkModel = GsonManager.fromJson(deeplinkModelJson, DeeplinkModel.class);
        if (deeplinkModel == null) {
            return null;
        }

        // A model is usable if it has a params map or a non-empty channel. Otherwise null is
        // returned, as it is when the JSON is missing or parses to null.
        if (deeplinkModel.params != null || !TextUtils.isEmpty(deeplinkModel.channel)) {
            return deeplinkModel;
        } else {
            return null;
        }
    }

    public void removeDeeplinkModel() {
        SPManager.getInstance().remove(BizApplication.getInstance(), "RennoRel", "deeplink_model");
        LogHelper.i(TAG, "removeDeeplinkModel done");
    }
}
