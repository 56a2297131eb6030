/*
 * Stand-in for the Getui push SDK (com.igexin.sdk.PushManager, not served by any registry). Push is
 * a service that is not rebuilt:
 * - initialize gives this install a client id (32 hex chars, kept in the SharedPreferences file
 *   "getui_sdk") and, once a push intent service is registered, hands it the client id and the
 *   online state, as the SDK does after registering with its server.
 * - A message arrives through the public entry deliverPayload(Context, String) (the host's
 *   "push <payload>" step calls it): the registered service's onReceiveMessageData gets a
 *   GTTransmitMessage with the payload's UTF-8 bytes, unless push is turned off.
 * - bindAlias keeps the alias and answers the command result to the service.
 * The service instance is made by the SDK (one per class, attached to the Application); every
 * callback runs on the main thread.
 */
package com.igexin.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTPushMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    private static final String TAG = "GetuiPushManager";
    private static final String PREFS = "getui_sdk";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_PUSH_ON = "push_on";
    private static final String KEY_ALIAS = "alias";

    /** GTCmdMessage action. */
    public static final int BIND_ALIAS_RESULT = 10010;

    private static volatile PushManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private Class<? extends GTIntentService> mServiceClass;
    private GTIntentService mService;
    private boolean mClientIdDelivered;
    private int mMessageCount;

    public static PushManager getInstance() {
        if (sInstance == null) {
            synchronized (PushManager.class) {
                if (sInstance == null) {
                    sInstance = new PushManager();
                }
            }
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void initialize(Context context) {
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (TextUtils.isEmpty(prefs().getString(KEY_CLIENT_ID, null))) {
            prefs().edit().putString(KEY_CLIENT_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        deliverClientIdIfReady();
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        if (mServiceClass != serviceClass) {
            mServiceClass = serviceClass;
            mService = null;
            mClientIdDelivered = false;
        }
        if (mContext == null && context != null) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        deliverClientIdIfReady();
    }

    /** The client id, or null before initialize. */
    public synchronized String getClientid(Context context) {
        if (mContext == null) {
            return null;
        }
        return prefs().getString(KEY_CLIENT_ID, null);
    }

    public synchronized void turnOnPush(Context context) {
        if (mContext != null) {
            prefs().edit().putBoolean(KEY_PUSH_ON, true).apply();
        }
    }

    public synchronized boolean isPushTurnedOn(Context context) {
        return mContext != null && prefs().getBoolean(KEY_PUSH_ON, true);
    }

    public synchronized boolean bindAlias(Context context, String alias) {
        if (mContext == null || TextUtils.isEmpty(alias)) {
            return false;
        }
        prefs().edit().putString(KEY_ALIAS, alias).apply();
        deliverCommand(BIND_ALIAS_RESULT);
        return true;
    }

    /** Huawei launcher badge; the stand-in device has no badge to set. */
    public void setHwBadgeNum(Context context, int num) {
        Log.i(TAG, "setHwBadgeNum " + num);
    }

    public boolean areNotificationsEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager == null || Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled();
    }

    /** Opens the system page of this app's notification settings. */
    public void openNotification(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A pass-through message with this payload arrives. Returns false when it cannot be handed
     * over: the SDK is not initialized, no push intent service is registered, or push is off.
     */
    public static boolean deliverPayload(Context context, String payload) {
        PushManager manager = getInstance();
        synchronized (manager) {
            if (manager.mContext == null) {
                Log.i(TAG, "push dropped: SDK not initialized");
                return false;
            }
            if (manager.mServiceClass == null || !manager.isPushTurnedOn(context)) {
                Log.i(TAG, "push dropped: no service or push off");
                return false;
            }
            manager.mMessageCount++;
            String id = String.valueOf(manager.mMessageCount);
            final GTTransmitMessage message = new GTTransmitMessage("task_" + id, "msg_" + id, id,
                    payload == null ? new byte[0] : payload.getBytes(StandardCharsets.UTF_8));
            manager.fill(message);
            manager.post(new ServiceCall() {
                @Override
                public void call(GTIntentService service, Context context) {
                    service.onReceiveMessageData(context, message);
                }
            });
        }
        return true;
    }

    private interface ServiceCall {
        void call(GTIntentService service, Context context);
    }

    private void fill(GTPushMessage message) {
        message.setPkgName(mContext.getPackageName());
        message.setClientId(prefs().getString(KEY_CLIENT_ID, null));
    }

    private void deliverClientIdIfReady() {
        if (mContext == null || mServiceClass == null || mClientIdDelivered) {
            return;
        }
        mClientIdDelivered = true;
        final String clientId = prefs().getString(KEY_CLIENT_ID, null);
        post(new ServiceCall() {
            @Override
            public void call(GTIntentService service, Context context) {
                service.onReceiveServicePid(context, Process.myPid());
                service.onReceiveClientId(context, clientId);
                service.onReceiveOnlineState(context, true);
            }
        });
    }

    private void deliverCommand(int action) {
        if (mServiceClass == null) {
            return;
        }
        final GTCmdMessage message = new GTCmdMessage(action);
        fill(message);
        post(new ServiceCall() {
            @Override
            public void call(GTIntentService service, Context context) {
                service.onReceiveCommandResult(context, message);
            }
        });
    }

    private void post(final ServiceCall call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GTIntentService service = service();
                if (service != null) {
                    call.call(service, mContext);
                }
            }
        });
    }

    private synchronized GTIntentService service() {
        if (mService == null && mServiceClass != null) {
            try {
                GTIntentService service = mServiceClass.newInstance();
                service.attachBySdk(mContext);
                mService = service;
            } catch (Exception e) {
                Log.e(TAG, "cannot make " + mServiceClass, e);
            }
        }
        return mService;
    }
}
