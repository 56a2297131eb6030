/*
 * Sends error-level entries to the device log, with the current user nick in brackets before each
 * message.
 */
package com.rennorel.android.thirdparty.log;

import android.content.Context;
import android.util.Log;

/**
 * Remote-log facade. The cloud log service's SDK is not part of this build, so entries go to the
 * device log, tagged with the user's nick once it is known. Safe to call before init.
 */
public class AliLogManager {

    private static volatile String sUserNick = "";
    private static volatile boolean sInit;

    /**
     * Only records whether a context was given; loge works the same either way.
     */
    public static void init(Context context) {
        sInit = context != null;
    }

    public static void loge(String tag, String msg) {
        Log.e(tag == null ? "AliLogManager" : tag, "[" + sUserNick + "] " + msg);
    }

    public static void updateUserNick(String nick) {
        // A null nick clears it, which gives a "[] " prefix.
        sUserNick = nick == null ? "" : nick;
    }

    public static boolean isInit() {
        return sInit;
    }
}
