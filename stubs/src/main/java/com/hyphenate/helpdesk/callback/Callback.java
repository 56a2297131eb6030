/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK (com.hyphenate.helpdesk, not served by any
 * registry): the answer to an account call (register, login, logout).
 */
package com.hyphenate.helpdesk.callback;

public interface Callback {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
