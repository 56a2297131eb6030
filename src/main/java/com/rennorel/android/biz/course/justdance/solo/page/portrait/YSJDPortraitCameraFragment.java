/*
 * Portrait dance camera fragment: it sets SkeletonManager to engine 4 with orientation 1 and draws
 * the camera view partly transparent.
 */
package com.rennorel.android.biz.course.justdance.solo.page.portrait;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.biz.course.accompany.page.YSBSCameraFragment;
import com.rennorel.android.skeleton.SkeletonManager;

public class YSJDPortraitCameraFragment extends YSBSCameraFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SkeletonManager.engine = 4;
    SkeletonManager.screenOrientation = 1;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // rootView is set by the base class and is checked before use. An alpha of 0.8 leaves the
    // camera view 80% opaque.
    if (rootView != null) {
      rootView.setAlpha(0.8f);
    }
  }


  @Override
  public String getCameraMode() {
    return "discipline";
  }

}
