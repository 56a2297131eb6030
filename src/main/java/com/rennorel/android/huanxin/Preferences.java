/*
 * Lazily created singleton over a private SharedPreferences file that holds the chat user name and
 * the customer-service account. getInstance falls back to the application instance when init was
 * not called first.
 */
package com.rennorel.android.huanxin;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennorel.android.BizApplication;

/**
 * 客服聊天的本地设置：当前用户名和客服账号（IM 服务号）
 */
public class Preferences {
    private static final String SP_NAME = "huanxin";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_CUSTOMER_ACCOUNT = "customer_account";
    /**
     * 客服 IM 服务号，占位值，接入时替换
     */
    private static final String DEFAULT_CUSTOMER_ACCOUNT = "YOUR_HX_IM_SERVICE_NUMBER";

    private static Preferences instance;
    private final SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        // The application context keeps the singleton from holding an activity.
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
    }

    /**
     * Both methods lock the class, so two first calls at once still create a single instance.
     */
    public static synchronized Preferences getInstance() {
        if (instance == null) {
            init(BizApplication.getInstance());
        }
        return instance;
    }

    public void setUserName(String userName) {
        mSharedPreferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getUserName() {
        // Returns an empty string, not null, when no name is stored; login treats that as a
        // failure.
        return mSharedPreferences.getString(KEY_USER_NAME, "");
    }

    public String getCustomerAccount() {
        return mSharedPreferences.getString(KEY_CUSTOMER_ACCOUNT, DEFAULT_CUSTOMER_ACCOUNT);
    }
}
