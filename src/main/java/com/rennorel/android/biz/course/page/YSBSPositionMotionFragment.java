/*
 * Owns a child camera fragment and swaps position and motion overlay fragments in response to
 * AccompanyEvents. onCreateView adds a camera fragment chosen by mode, or reuses one the child
 * manager restored. MotionDidLoad and MotionGuideDidStartEvent clear both overlays, and
 * MotionExerciseStateLocateEvent shows a YSBSPositionFragment.
 * MotionExerciseStateLocateSuccessEvent swaps that for a YSBSMotionFragment and tells
 * YSBSCourseService the exercise started. Every handler removes both overlays before adding one,
 * so at most one overlay exists at a time.
 */
package com.rennorel.android.biz.course.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.constant.AccompanyEvents;
import com.rennorel.android.biz.course.accompany.page.YSBSCameraFragment;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.justdance.solo.page.landscape.YSJDLandscapeCameraFragment;
import com.rennorel.android.biz.course.justdance.solo.page.portrait.YSJDPortraitCameraFragment;
import com.rennorel.android.biz.course.page.motion.YSBSMotionFragment;
import com.rennorel.android.biz.course.page.position.YSBSPositionFragment;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.PageManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 伴练 / 跳舞课程的相机预览，以及其上的位置锁定和动作浮层。
 * 动作讲解时只显示相机；进入训练需要锁定位置时显示位置锁定，锁定成功后换成动作浮层并开始计数。
 * mode：0 横屏（投屏），1 横屏手机舞动，2 竖屏手机舞动。
 */
public class YSBSPositionMotionFragment extends Fragment {

    private static final String TAG = YSBSPositionMotionFragment.class.getSimpleName();
    private static final String KEY_MODE = "position_motion_mode";

    /**
     * Public so other code can reach the camera. It is set in onCreateView, either to a new
     * fragment or to the restored one.
     */
    public YSBSCameraFragment ysbsCameraFragment;
    private YSBSPositionFragment positionFragment;
    private YSBSMotionFragment motionFragment;
    /**
     * 0, 1 or 2; any other value falls through to the plain YSBSCameraFragment.
     */
    private int mMode;

    /**
     * The framework recreates fragments through this constructor; the saved arguments then supply
     * the real mode in onCreate.
     */
    public YSBSPositionMotionFragment() {
        this(0);
    }

    public YSBSPositionMotionFragment(int mode) {
        mMode = mode;
        // The mode is stored in the arguments because plain fields are lost when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        setArguments(args);
    }

    public static YSBSPositionMotionFragment newInstance(int mode) {
        return new YSBSPositionMotionFragment(mode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to the field value when the key is missing.
            mMode = getArguments().getInt(KEY_MODE, mMode);
        }
        // Registered from onCreate to onDestroy, matching the unregister in onDestroy.
        EventBusManager.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accompany_position_motion, container, false);
        // After recreation, the child manager already holds the restored camera fragment. Adding
        // another would stack two cameras in the container.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.fl_accompany_camera_container);
        if (existing instanceof YSBSCameraFragment) {
            ysbsCameraFragment = (YSBSCameraFragment) existing;
            return rootView;
        }
        if (mMode == 1) {
            ysbsCameraFragment = new YSJDLandscapeCameraFragment();
        } else if (mMode == 2) {
            ysbsCameraFragment = new YSJDPortraitCameraFragment();
        } else {
            ysbsCameraFragment = new YSBSCameraFragment();
        }
        PageManager.addFragment(ysbsCameraFragment, getChildFragmentManager(), R.id.fl_accompany_camera_container);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    private void removePosition() {
        if (positionFragment != null) {
            // The position overlay is released before it is removed; the motion overlay below is
            // removed without a release call.
            positionFragment.release();
            PageManager.removeFragment(positionFragment, getChildFragmentManager());
            // Nulling the field makes repeated calls no-ops, so handlers can call both removers
            // unconditionally.
            positionFragment = null;
        }
    }

    private void removeMotion() {
        if (motionFragment != null) {
            PageManager.removeFragment(motionFragment, getChildFragmentManager());
            motionFragment = null;
        }
    }

    /**
     * 新动作：上一个动作的浮层撤下
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionDidLoad event) {
        removePosition();
        removeMotion();
    }

    /**
     * Clears both overlays in the same way as MotionDidLoad.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionGuideDidStartEvent event) {
        removePosition();
        removeMotion();
    }

    /**
     * 开始锁定位置：显示当前动作的站位
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionExerciseStateLocateEvent event) {
        // Events can arrive while the fragment is detached, when its child manager cannot be used,
        // so the event is skipped.
        if (!isAdded()) {
            return;
        }
        removeMotion();
        removePosition();
        // The position page gets the same mode as the camera fragment.
        positionFragment = YSBSPositionFragment.newInstance(mMode);
        PageManager.addFragment(positionFragment, getChildFragmentManager(), R.id.fl_accompany_position_container);
    }

    /**
     * 位置锁定成功（或不需要锁定）：换成动作浮层，开始计数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionExerciseStateLocateSuccessEvent event) {
        if (!isAdded()) {
            return;
        }
        removePosition();
        removeMotion();
        motionFragment = YSBSMotionFragment.newInstance(mMode);
        PageManager.addFragment(motionFragment, getChildFragmentManager(), R.id.fl_accompany_motion_container);
        LogHelper.i(TAG, "motion exercise start");
        // The service is told only when a course is loaded; the overlay is shown either way.
        if (YSBSCourseService.getInstance().currentCourse() != null) {
            YSBSCourseService.getInstance().currentMotionExerciseDidStart();
        }
    }
}
