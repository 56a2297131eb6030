/*
 * Stand-in for the libyuv JNI wrapper (com.libyuv.LibyuvUtil, not served by any registry): there
 * is no native library to load, so loadLibrary only logs the call.
 */
package com.libyuv;

import android.util.Log;

public class LibyuvUtil {

    public static void loadLibrary() {
        Log.i("LibyuvUtil", "loadLibrary: no native library in the stand-in");
    }
}
