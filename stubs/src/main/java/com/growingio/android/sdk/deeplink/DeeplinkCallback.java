/* Stand-in for GrowingIO's deep-link callback (the stand-in SDK receives no deep links). */
package com.growingio.android.sdk.deeplink;

import java.util.Map;

public interface DeeplinkCallback {
    void onReceive(Map<String, String> params, int error, long processTime);
}
