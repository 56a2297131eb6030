/*
 * Stand-in for the Getui push SDK's receiving service (com.igexin.sdk.GTIntentService, not served
 * by any registry). The app subclasses it and registers the subclass with
 * PushManager.registerPushIntentService; the SDK then hands it the client id, online state and
 * messages by calling these methods on the main thread (see PushManager.deliverPayload).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    private boolean mAttached;

    /** Gives an instance made by the SDK its context (the Application) and runs onCreate once. */
    final void attachBySdk(Context context) {
        if (!mAttached) {
            mAttached = true;
            if (getBaseContext() == null) {
                attachBaseContext(context);
            }
            onCreate();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveServicePid(Context context, int pid) {
    }

    public void onReceiveClientId(Context context, String clientid) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
    }

    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }
}
