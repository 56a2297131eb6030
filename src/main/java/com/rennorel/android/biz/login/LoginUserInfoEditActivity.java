/*
 * Hosts the post-login profile setup steps as fragments in one container, and picks the first step
 * from the source extra passed to start. A bind-phone source opens the height and weight step
 * first. Any other source, including a missing extra, opens the gender and age step. Both
 * fragments are created lazily and reused, activity results go to the gender and age fragment, and
 * every touch first passes through the keyboard-hiding check.
 */
package com.rennorel.android.biz.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.KeyboardManager;
import com.rennorel.android.core.PageManager;

public class LoginUserInfoEditActivity extends BaseActivity {

    private LoginBodyHeightWeightFragment loginBodyHeightWeightFragment;
    private LoginBodyGenderAgeFragment loginBodyGenderAgeFragment;

    private float weight;
    private float height;

    @Override
    public int getRootLayout() {
        return R.layout.activity_login_user_info_edit;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // equals is called on the constant, so a null or missing extra falls through to the else
        // branch.
        if (SOURCE_BIND_PHONE_NUMBER.equals(getIntent().getStringExtra(KEY_SOURCE))) {
            //绑定手机来源，先显示身高体重
            showHeightWeightFragment();
        } else {
            //非绑定手机流程进入，需要先设置性别
            showGenderAgeFragment();
        }
    }

    public void showHeightWeightFragment() {
        // The fragment is created on first use, and later calls show the same instance again.
        if (loginBodyHeightWeightFragment == null) {
            loginBodyHeightWeightFragment = LoginBodyHeightWeightFragment.newInstance();
        }
        PageManager.showFragment(loginBodyHeightWeightFragment, getSupportFragmentManager(), R.id
                .rl_bodydata_contrainer);
    }


    public void showGenderAgeFragment() {
        if (loginBodyGenderAgeFragment == null) {
            loginBodyGenderAgeFragment = LoginBodyGenderAgeFragment.newInstance("etrance_login");
        }
        PageManager.showFragment(loginBodyGenderAgeFragment, getSupportFragmentManager(), R.id
                .rl_bodydata_contrainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only if the gender and age fragment has been created; if only
        // the height and weight step was shown, it is dropped here.
        if (loginBodyGenderAgeFragment != null) {
            loginBodyGenderAgeFragment.setAvatar(requestCode, resultCode, data);
        }
    }

    // 填充体型数据
    public void setWeightAndHeight(float weight, float height) {
        this.weight = weight;
        this.height = height;
    }


    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    public static final String SOURCE_BIND_PHONE_NUMBER = "bindPhoneNumber";
    private static final String KEY_SOURCE = "source";

    /**
     * Any source string other than SOURCE_BIND_PHONE_NUMBER, null included, makes initView start
     * with the gender and age step.
     */
    public static void start(Context context, String source) {
        Intent intent = new Intent(context, LoginUserInfoEditActivity.class);
        intent.putExtra(KEY_SOURCE, source);
        context.startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before normal dispatch. The callback hides the user-name field of the gender and
        // age fragment, and returns early when that fragment or its field does not exist yet.
        KeyboardManager.hideSoftInput(ev, this, getCurrentFocus(), new KeyboardManager.HideSoftListener() {
            @Override
            public void onHide() {
                if (loginBodyGenderAgeFragment == null || loginBodyGenderAgeFragment.getEtUserName() == null) {
                    return;
                }
                loginBodyGenderAgeFragment.hideEtUserName();
            }
        });
        // The result of the keyboard check is ignored, and the event always continues to normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }
}
