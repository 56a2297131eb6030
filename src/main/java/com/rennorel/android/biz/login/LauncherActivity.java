/*
 * A screen with no layout that routes by the stored token: it goes straight to the main page when
 * a token exists, otherwise it starts one-click login.
 */
package com.rennorel.android.biz.login;

import android.app.Activity;
import android.os.Bundle;

import com.rennorel.android.biz.main.MainActivity;

/**
 * 应用入口（无界面）：已登录时启动登录后的服务并进入首页；未登录时一键登录，
 * 登录成功后由 LoginController.processVerify 决定进入完善资料、舞蹈偏好还是首页。
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LoginController.isLogin()) {
            LoginController.initLoginServices();
            MainActivity.start(this, MainActivity.class);
            finish();
            // The return keeps one-click login from starting after this activity has already
            // finished.
            return;
        }
        // 登录成功后 processVerify 会关闭本页
        LoginController.oneClickLogin(this);
    }
}
