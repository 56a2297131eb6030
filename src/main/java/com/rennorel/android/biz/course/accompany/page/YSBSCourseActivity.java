/*
 * This is the landscape training host. It stacks the main course fragment under the position and
 * motion fragment, chosen by the course service. If the page is left while not finishing, the
 * session counts as a drop-out: mirroring stops at once, and when the page comes back the course
 * is released and exited with the drop-out entrance. The screen stays awake only between onResume
 * and onPause.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.page.YSBSPositionMotionFragment;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

/**
 * 伴练课程（横屏）：课程视频主界面（跳舞课程为 YSJDMainFragment），其上是相机、位置锁定和动作浮层。
 * 训练中离开页面（非结束）视为中途退出，回到页面时结束课程。
 */
public class YSBSCourseActivity extends YSBSBaseActivity {

    private static final String TAG = YSBSCourseActivity.class.getSimpleName();

    /**
     * This is set in onPause when the page is covered without finishing. It is read in onResume to
     * end the course.
     */
    private boolean isDropOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragments itself, so adding them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            addFragments();
        }
    }

    public void addFragments() {
        YSBSCourseService courseService = YSBSCourseService.getInstance();
        Fragment mainFragment = courseService.isJustDance() ? new YSJDMainFragment() : YSBSMainFragment.newInstance();
        PageManager.addFragment(mainFragment, getSupportFragmentManager(), R.id.fl_accompany_container);
        PageManager.addFragment(YSBSPositionMotionFragment.newInstance(courseService.getFragmentPageMode()),
                getSupportFragmentManager(), R.id.fl_accompany_pm_container);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_accompany_course;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isDropOut) {
            AliLogManager.loge(TAG, "onResume is drop out");
            // The course is ended one second after coming back rather than immediately. The course
            // service receives the drop-out entrance.
            UIHandler.postDelayed(1000L, new Runnable() {
                @Override
                public void run() {
                    release();
                    YSBSCourseService.getInstance().exitCourse(YSBSExitCourseAlert.ENTRANCE_FROM_COURSE_DROP_OUT);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A finishing page is a normal exit, so only a pause without finishing is treated as
        // leaving mid-course.
        if (!isFinishing()) {
            AliLogManager.loge(TAG, "onPause is drop out");
            isDropOut = true;
            LeboManager.getInstance().stopMirror();
        }
    }

    @Override
    public void release() {
        super.release();
        // Releasing also closes the page, which is how the delayed drop-out exit removes this
        // activity.
        finish();
    }

    /**
     * 训练中不能用返回键退出，通过更多菜单退出
     */
    @Override
    public void onBackPressed() {
        // Back is only logged and super is not called, so the key does nothing here.
        AliLogManager.loge(TAG, "onBackPressed");
    }
}
