/*
 * Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth, not served by any
 * registry): answers of the auth helper, as TokenRet JSON text.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
