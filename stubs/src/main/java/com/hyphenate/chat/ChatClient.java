/*
 * Stand-in for the Easemob/Hyphenate Kefu SDK's client (com.hyphenate.chat.ChatClient, not served
 * by any registry). Chat is a service that is not rebuilt: accounts, the signed-in user and the
 * conversations live in memory for this process. register fails with 203 when the account exists,
 * login with 202 on a wrong password and 204 for an unknown account. Callbacks arrive on the
 * calling thread.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.Callback;

import java.util.HashMap;
import java.util.Map;

public class ChatClient {
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_ALREADY_EXIST = 203;
    public static final int USER_NOT_FOUND = 204;
    public static final int USER_NOT_LOGIN = 201;
    public static final int GENERAL_ERROR = 1;

    public static class Options {
        private String mAppkey;
        private String mTenantId;
        private boolean mConsoleLog;

        public void setAppkey(String appkey) {
            mAppkey = appkey;
        }

        public String getAppkey() {
            return mAppkey;
        }

        public void setTenantId(String tenantId) {
            mTenantId = tenantId;
        }

        public String getTenantId() {
            return mTenantId;
        }

        /**
         * The flag is stored but never read, so in this stub it changes no logging, whereas the
         * Kefu SDK uses it to turn printing of its own log on or off.
         */
        public void setConsoleLog(boolean consoleLog) {
            mConsoleLog = consoleLog;
        }
    }

    private static volatile ChatClient sInstance;

    private final Map<String, String> mAccounts = new HashMap<>();
    private final ChatManager mChatManager = new ChatManager(this);
    private Options mOptions;
    private String mCurrentUser;

    public static ChatClient getInstance() {
        if (sInstance == null) {
            synchronized (ChatClient.class) {
                if (sInstance == null) {
                    sInstance = new ChatClient();
                }
            }
        }
        return sInstance;
    }

    /** Succeeds once an app key is given. */
    public synchronized boolean init(Context context, Options options) {
        if (context == null || options == null || TextUtils.isEmpty(options.getAppkey())) {
            return false;
        }
        mOptions = options;
        return true;
    }

    public ChatManager chatManager() {
        return mChatManager;
    }

    public synchronized String currentUserName() {
        return mCurrentUser;
    }

    public synchronized boolean isLoggedInBefore() {
        return mCurrentUser != null;
    }

    public void register(String userName, String password, Callback callback) {
        int code = 0;
        String error = null;
        synchronized (this) {
            if (mOptions == null) {
                code = GENERAL_ERROR;
                error = "not initialized";
            } else if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                code = GENERAL_ERROR;
                error = "empty user name or password";
            } else if (mAccounts.containsKey(userName)) {
                code = USER_ALREADY_EXIST;
                error = "user already exist";
            } else {
                mAccounts.put(userName, password);
            }
        }
        answer(callback, code, error);
    }

    public void login(String userName, String password, Callback callback) {
        int code = 0;
        String error = null;
        synchronized (this) {
            if (mOptions == null) {
                code = GENERAL_ERROR;
                error = "not initialized";
            } else if (!mAccounts.containsKey(userName)) {
                code = USER_NOT_FOUND;
                error = "user not found";
            } else if (!TextUtils.equals(mAccounts.get(userName), password)) {
                code = USER_AUTHENTICATION_FAILED;
                error = "invalid password";
            } else {
                mCurrentUser = userName;
            }
        }
        answer(callback, code, error);
    }

    /**
     * unbindToken is ignored here; in the Hyphenate SDK it decides whether the device's push token
     * is also unbound on the server during logout.
     */
    public void logout(boolean unbindToken, Callback callback) {
        int code = 0;
        String error = null;
        synchronized (this) {
            if (mCurrentUser == null) {
                code = USER_NOT_LOGIN;
                error = "not logged in";
            } else {
                mCurrentUser = null;
                mChatManager.clear();
            }
        }
        answer(callback, code, error);
    }

    private static void answer(Callback callback, int code, String error) {
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.onSuccess();
        } else {
            callback.onError(code, error);
        }
    }
}
