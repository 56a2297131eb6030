/*
 * Camera preview fragment for the online battle, built on YSBSPositionMotionFragment. Once its
 * view exists, it logs every camera frame's size and forwards the frame to the YSLNCourseService
 * singleton.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.biz.course.accompany.page.YSBSCameraFragment;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.page.YSBSPositionMotionFragment;
import com.rennorel.android.core.LogHelper;

/**
 * 连线模式的图像预览，相机帧交给YSLNCourseService处理
 */
public class YSLNPositionMotionFragment extends YSBSPositionMotionFragment {

    private static final String TAG = YSLNPositionMotionFragment.class.getSimpleName();

    /**
     * The type is handed straight to the parent; YSLNCourseActivity creates this fragment with 2.
     */
    public YSLNPositionMotionFragment(int type) {
        super(type);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.i(TAG, "onViewCreated");

        // Because the listener is registered in onViewCreated, frames that arrive before the view
        // exists are not forwarded.
        ysbsCameraFragment.setFrameListener(new YSBSCameraFragment.FrameListener() {
            @Override
            public void onFrame(ProxyFrame frame) {
                LogHelper.i(TAG, "onFrame frame " + frame.getSize());
                // Passes the fixed value 2 rather than the type given to the constructor.
                YSLNCourseService.getInstance().didUpdateImage(frame, 2);
            }
        });
    }
}
