/*
 * Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper,
 * not served by any registry). Sign-in by the carrier is a service that is not rebuilt: the device's
 * SIM number is the system property "aliyun.auth.phone" (default 13800138000; set it empty for a
 * device without SIM). For it the one-click sign-in answers at once, as if the user tapped
 * "sign in" on the auth page: getLoginToken reports 600001 (page shown), then 600000 with the
 * token "oneclick-<phone>", which the backend stand-in's user/oneClickLogin takes for that phone.
 * Without a SIM every call fails with 600007. Answers arrive on the main thread as TokenRet JSON.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_AUTH = 1;
    public static final int SERVICE_TYPE_LOGIN = 2;

    /** Setting: the phone number of the device's SIM. */
    public static final String PROPERTY_PHONE = "aliyun.auth.phone";
    public static final String DEFAULT_PHONE = "13800138000";
    /** Prefix of the login token; the phone number follows it. */
    public static final String TOKEN_PREFIX = "oneclick-";
    private static final String VENDOR = "CMCC";

    private static volatile PhoneNumberAuthHelper sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TokenResultListener mListener;
    private String mAuthSDKInfo;
    private boolean mPageShown;

    private PhoneNumberAuthHelper() {
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (sInstance == null) {
            synchronized (PhoneNumberAuthHelper.class) {
                if (sInstance == null) {
                    sInstance = new PhoneNumberAuthHelper();
                }
            }
        }
        if (listener != null) {
            sInstance.mListener = listener;
        }
        return sInstance;
    }

    public void setAuthListener(TokenResultListener listener) {
        mListener = listener;
    }

    /** The app's secret for the SDK; required before any token is given. */
    public void setAuthSDKInfo(String info) {
        mAuthSDKInfo = info;
    }

    private static String phone() {
        return System.getProperty(PROPERTY_PHONE, DEFAULT_PHONE);
    }

    /** Answers 600024 (this device supports it) or 600007 (no SIM) to the listener. */
    public void checkEnvAvailable(int serviceType) {
        if (!TextUtils.isEmpty(phone())) {
            answer(true, new TokenRet(ResultCode.CODE_ERROR_ENV_CHECK_SUCCESS, ResultCode.MSG_ENV_CHECK_SUCCESS, null, VENDOR));
        } else {
            answer(false, noSim());
        }
    }

    /** One-click sign-in: the auth page, then the token for the SIM's number. */
    public void getLoginToken(Context context, int timeout) {
        // context and timeout are not used: both answers are posted at once, so the SDK's timeout
        // failure (600015) never arises in this stub.
        String phone = phone();
        if (TextUtils.isEmpty(phone)) {
            answer(false, noSim());
            return;
        }
        // Only emptiness is checked here, so any non-empty text passes as the secret, whereas the
        // SDK itself rejects a secret that does not belong to the app.
        if (TextUtils.isEmpty(mAuthSDKInfo)) {
            answer(false, new TokenRet("600017", "AppID、Appkey解析失败", null, VENDOR));
            return;
        }
        mPageShown = true;
        answer(true, new TokenRet(ResultCode.CODE_START_AUTHPAGE_SUCCESS, ResultCode.MSG_START_AUTHPAGE_SUCCESS, null, VENDOR));
        answer(true, new TokenRet(ResultCode.CODE_SUCCESS, ResultCode.MSG_SUCCESS, TOKEN_PREFIX + phone, VENDOR));
    }

    public void quitLoginPage() {
        // This only clears the flag, as no page exists in this stub, whereas the SDK's
        // quitLoginPage closes its auth page.
        mPageShown = false;
    }

    private static TokenRet noSim() {
        return new TokenRet(ResultCode.CODE_ERROR_NO_SIM_FAIL, ResultCode.MSG_ERROR_NO_SIM_FAIL, null, null);
    }

    private void answer(final boolean success, final TokenRet ret) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TokenResultListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onTokenSuccess(ret.toJsonString());
                } else {
                    listener.onTokenFailed(ret.toJsonString());
                }
            }
        });
    }
}
