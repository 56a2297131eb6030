/*
 * Stand-in for the pre-AndroidX support library's ActivityCompat (support-v4 is not served): the two
 * calls ARouter 1.5.2 makes when it navigates, handed to AndroidX.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Unlike the support library's ActivityCompat, which extends ContextCompat, this stub extends
 * nothing and has only these two calls.
 */
public class ActivityCompat {

    public static void startActivity(Context context, Intent intent, Bundle options) {
        ContextCompat.startActivity(context, intent, options);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }
}
