/*
 * Starts the MSA identifier SDK once and stores the OAID it reports. getInstance() gives the
 * single manager, and init(Context) registers a listener that the SDK calls back with support
 * status and an id supplier. The OAID is set only from that callback, so it stays null until the
 * SDK answers on a supported device.
 */
package com.rennorel.android.core.msa;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.rennorel.android.core.LogHelper;

/**
 * Reads the phone's advertising id (OAID) through the MSA SDK.
 */
public class MSAManager {

    private static final String TAG = "MSAManager";
    private static volatile MSAManager sInstance;

    /**
     * Set only in OnSupport when the device is supported and a supplier was given; otherwise it
     * keeps its earlier value.
     */
    private String mOaid;

    /**
     * Double-checked locking: the lock is taken only when no instance exists yet.
     */
    public static MSAManager getInstance() {
        if (sInstance == null) {
            synchronized (MSAManager.class) {
                if (sInstance == null) {
                    sInstance = new MSAManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        // The return code is only logged; the OAID arrives later through the listener, not from
        // this call.
        int code = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                if (isSupport && supplier != null) {
                    mOaid = supplier.getOAID();
                }
                LogHelper.i(TAG, "OnSupport " + isSupport + " oaid " + mOaid);
            }
        });
        LogHelper.i(TAG, "init " + code);
    }
}
