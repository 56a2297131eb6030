/*
 * Landscape camera fragment for the dance course. Before the base fragment runs, it sets the
 * shared SkeletonManager statics to engine 4 and orientation 0. It also swaps the width and height
 * dimensions, so the camera frame is sized sideways and reported as not portrait.
 */
package com.rennorel.android.biz.course.justdance.solo.page.landscape;

import android.os.Bundle;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSCameraFragment;
import com.rennorel.android.skeleton.SkeletonManager;

public class YSJDLandscapeCameraFragment extends YSBSCameraFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkeletonManager.engine = 4;
        SkeletonManager.screenOrientation = 0;
        // These calls go through the swapped getters below, so originWidthPx receives the height
        // dimension and originHeightPx the width.
        originWidthPx = getResDimenWidth();
        originHeightPx = getResDimenHeight();
    }


    // 横屏下宽高互换
    @Override
    public float getResDimenWidth() {
        return getResources().getDimension(R.dimen.ysbs_camera_height);
    }

    @Override
    public float getResDimenHeight() {
        return getResources().getDimension(R.dimen.ysbs_camera_width);
    }

    @Override
    public String getCameraMode() {
        return "discipline";
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_accompany_camera_jd_without_tv_mode;
    }

    @Override
    public boolean isFramePortrait() {
        return false;
    }

}
