/*
 * Portrait dance course screen. It hosts the main course fragment and a position-motion fragment,
 * and keeps the screen on while it is in the foreground. If the activity pauses without finishing,
 * it stops mirroring and marks itself as dropped out. The next onResume then waits one second,
 * releases the screen and exits the course with code 3. The back key is swallowed, so the course
 * cannot be left that way.
 */
package com.rennorel.android.biz.course.justdance.solo.page.portrait;

import android.os.Bundle;
import android.view.WindowManager;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSBaseActivity;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.page.YSBSPositionMotionFragment;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

public class YSJDPortraitCourseActivity extends YSBSBaseActivity {

  private static final String TAG = YSJDPortraitCourseActivity.class.getSimpleName();

  /**
   * Set when the activity pauses without finishing and never cleared, so every later resume
   * triggers the exit.
   */
  private boolean isDropOut = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Added only on a fresh start. After recreation the fragment manager restores the fragments,
    // and adding them again would stack duplicates.
    if (savedInstanceState == null) {
      addFragments();
    }
  }

  public void addFragments(){
    PageManager.addFragment(new YSJDPortraitMainFragment(), getSupportFragmentManager(), R.id.fl_accompany_container);
    PageManager.addFragment(YSBSPositionMotionFragment.newInstance(2), getSupportFragmentManager(), R.id.fl_accompany_pm_container);
  }

  @Override
  protected void onResume() {
    super.onResume();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if(isDropOut){
      AliLogManager.loge(TAG, "onResume is drop out");
      // The exit runs one second after the resume instead of inside onResume itself.
      UIHandler.postDelayed(1000L, new Runnable() {
        @Override
        public void run() {
          release();
          YSBSCourseService.getInstance().exitCourse(3);
        }
      });
    }else{
      AliLogManager.loge(TAG, "onResume is not drop out");
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    AliLogManager.loge(TAG, "onPause");
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if(!isFinishing()) {
      AliLogManager.loge(TAG, "onPause is drop out");
      isDropOut = true;
      LeboManager.getInstance().stopMirror();
    }else{
      AliLogManager.loge(TAG, "onPause is not drop out");
    }
  }

  @Override
  public void release() {
    super.release();

    // finish comes after the base release, so the screen closes once the course resources are let
    // go.
    finish();
  }

  @Override
  public void onBackPressed() {
    AliLogManager.loge(TAG, "onBackPressed");
  }

  @Override
  public int getRootLayout() {
    return R.layout.activity_accompany_course;
  }
}
