/*
 * Hosts LoginBodyGenderAgeFragment for profile editing, placing it in rl_bodydata_contrainer
 * during initView. The activity keeps one fragment reference, and touch handling and activity
 * results are forwarded to it.
 */
package com.rennorel.android.biz.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginBodyGenderAgeFragment;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.KeyboardManager;
import com.rennorel.android.core.PageManager;

public class UserInfoEditActivity extends BaseActivity {
  private static final String TAG = "UserInfoEditActivity";
  private LoginBodyGenderAgeFragment loginBodyGenderAgeFragment;


  @Override
  public void initData() {
    super.initData();
  }

  public void showGenderAgeFragment() {
    // Created once and reused, so later calls reshow the same instance.
    if (loginBodyGenderAgeFragment == null) {
      loginBodyGenderAgeFragment =
          LoginBodyGenderAgeFragment.newInstance("entrace_user_center");

    }
    PageManager.showFragment(loginBodyGenderAgeFragment, getSupportFragmentManager(),
        R.id.rl_bodydata_contrainer);
  }

  /**
   * 监听点击editext之外的空白处。dispatch是往下传递
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Runs on every touch before normal dispatch; when KeyboardManager hides the keyboard, the
    // fragment's user name editor is hidden too, if it exists.
    KeyboardManager.hideSoftInput(ev,
        this,
        getCurrentFocus(),
        new KeyboardManager.HideSoftListener() {
          @Override
          public void onHide() {
            if (loginBodyGenderAgeFragment != null
                && loginBodyGenderAgeFragment.getEtUserName() != null) {
              loginBodyGenderAgeFragment.hideEtUserName();

            }
          }
        });


    return super.dispatchTouchEvent(ev);
  }

  @Override public void initView(@Nullable Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    showGenderAgeFragment();

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded so the fragment can set the avatar; before the fragment exists they
    // are dropped.
    if (loginBodyGenderAgeFragment != null) {
      loginBodyGenderAgeFragment.setAvatar(requestCode, resultCode, data);
    }
  }

  @Override
  public int getRootLayout() {
    return R.layout.activity_user_info_edit;
  }

  /**
   * Empty and without a call to super, so the back key neither closes this activity nor pops any
   * fragment.
   */
  @Override
  public void onBackPressed() {

  }
}
