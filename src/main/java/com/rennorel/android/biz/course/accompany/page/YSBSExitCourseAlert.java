/*
 * Asks the user to confirm ending the course and, on the exit button, tears it down. The calling
 * activity is released, and for a JustDance drop-out the course service's download is released
 * too. The service then exits the course with the entrance code, screen mirroring stops and all
 * video players are released.
 */
package com.rennorel.android.biz.course.accompany.page;

import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

public class YSBSExitCourseAlert {

    private static final String TAG = YSBSExitCourseAlert.class.getSimpleName();

    /**
     * Entrance codes are passed through to exitCourse; only ENTRANCE_FROM_COURSE_DROP_OUT changes
     * the alert text and exit steps here.
     */
    public final static int ENTRANCE_FROM_DEFAULT_PATTERN = 1;

    public final static int ENTRANCE_FROM_BS_COURSE_REPORT = 2;

    public final static int ENTRANCE_FROM_COURSE_DROP_OUT = 3;

    public final static int ENTRANCE_FROM_VIDEO_FINISH = 4;

    public static void show(final BaseActivity activity, final int entrance) {
        String alertTitle = "是否结束训练并退出投屏";
        String negativeText = "取消";

        // Only a JustDance course entered from a drop-out gets the dance wording and "继续" as the
        // second label.
        if (YSBSCourseService.getInstance().isJustDance()) {
            if (entrance == ENTRANCE_FROM_COURSE_DROP_OUT) {
                alertTitle = "是否现在结束舞蹈？";
                negativeText = "继续";
            }
        }

        AlertManager.show(activity.getSupportFragmentManager(),
                alertTitle, "",
                "结束并退出", negativeText, false, new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                        AliLogManager.loge(TAG, "onPositive");
                    }

                    // AlertManager takes the negative label before the positive one, so the
                    // exit runs from onNegative, the "结束并退出" button; onPositive, on the
                    // negativeText button, only logs.
                    @Override
                    public void onNegative() {
                        AliLogManager.loge(TAG, "onNegative");
                        processExitCourse(activity, entrance);
                    }
                });
    }

    private static void processExitCourse(final BaseActivity activity, final int entrance) {
        // Runs before the service and player cleanup; the report page's release also finishes that
        // page.
        activity.release();

        if (YSBSCourseService.getInstance().isJustDance()) {
            if (entrance == ENTRANCE_FROM_COURSE_DROP_OUT) {
                YSBSCourseService.getInstance().releaseDownLoad();
            }
        }
        // The remaining steps run for every entrance.
        YSBSCourseService.getInstance().exitCourse(entrance);

        LeboManager.getInstance().stopMirror();

        GSYVideoManager.releaseAllVideos();
    }
}
