/*
 * Keeps one process-wide holder of Aliyun's phone-number auth helper. getInstance() creates the
 * manager lazily, and init(Context) then builds the helper with a token listener and hands it the
 * auth secret. init must run before mAuthHelper is used, since the field stays null until then.
 * Token results are only logged here.
 */
package com.rennorel.android.core.aliyun;

import android.content.Context;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.rennorel.android.core.LogHelper;

/**
 * Sets up Aliyun's phone-number sign-in SDK.
 */
public class PhoneNumberAuthManager {

    private static final String TAG = "PhoneNumberAuthManager";
    private static final String AUTH_SECRET = "YOUR_ALIYUN_AUTH_SECRET";

    /**
     * volatile so a thread that sees a non-null value in the unlocked check also sees a fully
     * built object.
     */
    private static volatile PhoneNumberAuthManager sInstance;

    /**
     * Set only by init(); null before the first call and replaced on each later call.
     */
    private PhoneNumberAuthHelper mAuthHelper;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check inside stops two racing threads from each creating one.
     */
    public static PhoneNumberAuthManager getInstance() {
        if (sInstance == null) {
            synchronized (PhoneNumberAuthManager.class) {
                if (sInstance == null) {
                    sInstance = new PhoneNumberAuthManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context) {
        // Hands the SDK the application context rather than the caller's, so an Activity passed in
        // is not what the SDK keeps; both token callbacks only log the result string.
        mAuthHelper = PhoneNumberAuthHelper.getInstance(context.getApplicationContext(), new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                LogHelper.i(TAG, "onTokenSuccess " + result);
            }

            @Override
            public void onTokenFailed(String result) {
                LogHelper.i(TAG, "onTokenFailed " + result);
            }
        });
        // Runs after the helper exists, so the secret is set on the instance just returned.
        mAuthHelper.setAuthSDKInfo(AUTH_SECRET);
    }
}
