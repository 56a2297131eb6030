/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source, not served by any registry): the answer
 * to LelinkSourceSDK.bindSdk.
 */
package com.hpplay.sdk.source.api;

public interface IBindSdkListener {
    void onBindCallback(boolean success);
}
