/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid.core.MdidSdkHelper, not served by any registry).
 * The OAID comes from the phone's maker service, a device: the system property "msa.oaid" is this
 * device's OAID. Set, InitSdk answers OnSupport(true, that id) and returns 0; unset or empty, the
 * device does not support it: OnSupport(false, a supplier without id) and
 * ErrorCode.INIT_ERROR_DEVICE_NOSUPPORT. The answer comes at once, on the calling thread.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /** Setting: the device's OAID (none: the device does not support OAID). */
    public static final String PROPERTY_OAID = "msa.oaid";

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (context == null) {
            return ErrorCode.INIT_HELPER_CALL_ERROR;
        }
        final String oaid = System.getProperty(PROPERTY_OAID, "");
        final boolean supported = oaid != null && !oaid.isEmpty();
        if (isLogOn) {
            Log.i("MdidSdkHelper", "InitSdk supported " + supported);
        }
        IdSupplier supplier = new IdSupplier() {
            @Override
            public boolean isSupported() {
                return supported;
            }

            @Override
            public String getOAID() {
                return supported ? oaid : "";
            }
        };
        if (listener != null) {
            listener.OnSupport(supported, supplier);
        }
        return supported ? 0 : ErrorCode.INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
