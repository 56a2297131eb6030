/*
 * Wraps the GeTui PushManager singleton in static helpers. init must run first: it starts the SDK
 * and routes incoming messages to GeTuiIntentService. The other helpers bind the user alias, read
 * the client id, check or open the app's notification switch, and clear the icon badge on Huawei
 * devices. No state is held here; each call goes straight to the SDK.
 */
package com.rennorel.android.core.getui;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.rennorel.android.core.DeviceManager;
import com.rennorel.android.core.LogHelper;

/**
 * Push through the GeTui SDK: start, client id, binding the user, and the phone's notification
 * switch for this app.
 */
public class GeTuiManager {

    private static final String TAG = "GeTuiManager";

    public static void init(Context context) {
        // Registers the intent service only after initialize, so the started SDK has a receiver
        // for client ids and pass-through messages.
        PushManager.getInstance().initialize(context);
        PushManager.getInstance().registerPushIntentService(context, GeTuiIntentService.class);
        LogHelper.i(TAG, "init");
    }

    /**
     * Binds the push client to the user (alias = the user's uuid).
     */
    public static void bindUUID(Context context, String uuid) {
        // A null or empty uuid is ignored, so no empty alias is ever sent to the SDK.
        if (uuid == null || uuid.length() == 0) {
            return;
        }
        // The SDK's boolean result is only logged; callers get no signal whether binding worked.
        boolean ok = PushManager.getInstance().bindAlias(context, uuid);
        LogHelper.i(TAG, "bindUUID " + uuid + " " + ok);
    }

    public static String getClientId(Context context) {
        return PushManager.getInstance().getClientid(context);
    }

    public static boolean isNotificationEnabled(Context context) {
        return PushManager.getInstance().areNotificationsEnabled(context);
    }

    /**
     * Turns push on and opens the phone's notification settings of this app.
     */
    public static void openPush(Context context) {
        // Push is turned on before the settings screen is opened, so it stays on even if opening
        // the screen fails below.
        PushManager.getInstance().turnOnPush(context);
        // Any exception from opening the settings screen is caught and logged, so openPush never
        // throws from that step.
        try {
            PushManager.getInstance().openNotification(context);
        } catch (Exception e) {
            LogHelper.e(TAG, "openPush " + e.getMessage());
        }
    }

    /**
     * Clears the unread number on the app icon of Huawei launchers.
     */
    public static void clearHwBadgeNum(Context context) {
        // On other brands this does nothing; the badge number is set to 0 only on Huawei.
        if (DeviceManager.isHuawei()) {
            PushManager.getInstance().setHwBadgeNum(context, 0);
        }
    }
}
