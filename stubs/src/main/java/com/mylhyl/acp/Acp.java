/*
 * Stand-in for the Acp runtime-permission library: request(options, listener) checks each
 * permission (ContextCompat.checkSelfPermission). All granted -> onGranted(). Otherwise, as the
 * library does, its own transparent AcpActivity is started from the given context (NEW_TASK); it
 * asks the system for the missing ones and its answer gives onGranted() or onDenied(list).
 */
package com.mylhyl.acp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Acp {
    private static Acp sInstance;

    private Context mAppContext;

    private Acp() {
    }

    /** The one Acp, asking through the given context's application (the app's current one). */
    public static synchronized Acp getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Acp();
        }
        sInstance.mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return sInstance;
    }

    public void request(AcpOptions options, AcpListener listener) {
        if (listener == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : options.getPermissions()) {
            if (ContextCompat.checkSelfPermission(mAppContext, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        AcpActivity.sListener = listener;
        mAppContext.startActivity(new Intent(mAppContext, AcpActivity.class)
                .putExtra(AcpActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
