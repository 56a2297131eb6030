/*
 * Opens the course screens and, when a course ends, decides what happens next. Most entry methods
 * build an explicit Intent and add FLAG_ACTIVITY_NEW_TASK only when the caller passes the
 * Application, because Android requires that flag when starting an activity from a non-activity
 * context. containerWillUnloadWithExerciseData maps an exit type to either clearing the course or
 * opening a result or report page. For a result or report page it packs a string map of completion
 * data and a route into the intent. It reads dance mode, the dance menu id and calorie data from
 * the YSBSCourseService and KcalCalculateManager singletons, and writes the finish flag back to
 * the service.
 */
package com.rennorel.android.biz.course.accompany.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.accompany.page.YSBSCastScreenActivity;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseActivity;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseReportActivity;
import com.rennorel.android.biz.course.accompany.page.YSBSPutPatternActivity;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.discipline.page.CourseResultActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseResultActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDSelectModeActivity;
import com.rennorel.android.biz.course.justdance.solo.page.portrait.YSJDPortraitCourseActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.view.AccompanyMoreDialog;
import com.rennorel.android.biz.course.view.BarChartView;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;

import java.util.HashMap;

/**
 * 伴奏课程界面容器，实现UI页面跳转入口集合
 */
public class YSBSCourseUIContainer implements IYSBSCourseServiceContainer {
    private static final String TAG = "YSBSCourseUIContainer";

    /**
     * Callback through which the caller drops its course object. It runs for exit types 1 and 2,
     * and for type 3 only outside dance mode.
     */
    public interface CourseClearListener {
        /**
         * 课程结束后清空课程对象
         */
        void clear();
    }

    /**
     * The listener is attached before show, so dialog actions reach the caller from the first
     * frame; the simple class name is the fragment tag.
     */
    @Override
    public void enterMoreScene(FragmentActivity activity, MoreDialog.MoreListener listener) {
        MoreDialog moreDialog = new AccompanyMoreDialog();
        moreDialog.setListener(listener);
        moreDialog.show(activity.getSupportFragmentManager(), AccompanyMoreDialog.class.getSimpleName());
    }

    /**
     * 进入课程首页
     *
     * @param context 上下文对象
     */
    @Override
    public void enterCourseMainScene(Context context) {
        //跳转课程首页
        Intent intent = new Intent(context, YSBSCourseActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 进入竖屏课程界面
     *
     * @param context 上下文对象
     */
    public void enterPortraitCourseScene(Context context) {
        Intent intent = new Intent(context, YSJDPortraitCourseActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 进入舞蹈镜像模式选择界面
     *
     * @param context 上下文对象
     */
    public void enterSelectJustDanceMirrorModeScene(Context context) {
        Intent intent = new Intent(context, YSJDSelectModeActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts from the application instance rather than an activity, so the new-task flag is added
     * unconditionally.
     */
    public void enterYSBSCoursePageBigScreenReport(ExerciseDataModel exerciseDataModel, CourseModel courseModel,
                                                   boolean isDiy) {
        Intent intent = new Intent(BizApplication.getInstance(), YSBSCourseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //TODO:切换大屏的时候需要把数据带回来
        BizApplication.getInstance().startActivity(intent);
    }

    /**
     * 课程即将销毁的时候
     *
     * @param exerciseData 课程播放数据
     * @param courseModel  课程对象
     * @param type         当前取消退出课程的状态
     */
    public void containerWillUnloadWithExerciseData(ExerciseDataModel exerciseData, final CourseModel courseModel,
                                                    int type, CourseClearListener listener) {
        // Read once here; this value picks both the destination activity and which completion
        // fields are sent.
        boolean danceMirrorMode = YSBSCourseService.getInstance().isJustDance();
        String route;
        HashMap<String, String> params = new HashMap<>();
        // Stays null for types 1 and 2, which return early before any intent is started.
        Intent intent = null;
        //摆放模式退出、不保存数据
        if (type == 1) {
            listener.clear();
            LogHelper.i(TAG, "从摆放模式退出课程");
            return;
            //中途退出 还是可以计算课程数据  展示课程报告界面
        } else if (type == 3) {
            // In dance mode a mid-course exit keeps the course object and tags the result page
            // with entrance 3. The other branch clears the course before the page opens.
            if (danceMirrorMode) {
                intent = new Intent(BizApplication.getInstance(), YSJDCourseResultActivity.class);
                intent.putExtra("entrance", 3);
            } else {
                intent = new Intent(BizApplication.getInstance(), CourseResultActivity.class);
                listener.clear();
            }
            LogHelper.i(TAG, "从中途退出课程");
            //播放结束到达报告界面，不需要清空
        } else if (type == 4) {
            // Natural end of playback: nothing is cleared in either mode, and the dance result
            // page is tagged with entrance 4.
            if (danceMirrorMode) {
                intent = new Intent(BizApplication.getInstance(), YSJDCourseResultActivity.class);
                intent.putExtra("entrance", 4);
            } else {
                intent = new Intent(BizApplication.getInstance(), YSBSCourseReportActivity.class);
            }
            //显示结束页
            LogHelper.i(TAG, "视频播放结束，训练自动切到大屏报告页");
        } else if (type == 2) {//用户提前退出课程，或结束课程，清空课程对象
            listener.clear();
            EventBusManager.post(new EventBusEvents.ExitCourseReportEvent());
            return;
        }
        // Dance mode sends its fields under the dance completion route. Otherwise motion info and
        // the user course id are sent under the accompany route, plus a calorie histogram for
        // types 3 and 4.
        if (danceMirrorMode) {
            route = "/course/dance/complete";
            // A null exerciseData gives a score of "0.0" here, and courseCompleteTime below falls
            // back to zero.
            params.put("courseScore", String.valueOf(exerciseData == null ? 0.0 : exerciseData.danceScore));
            params.put("caloriesConsumed", String.valueOf(KcalCalculateManager.getInstance().getTotalKcal()));
            params.put("courseName", courseModel.courseName);
            params.put("userCourseId", String.valueOf(courseModel.userCourseId));
            // The key is omitted when the menu id is zero or negative, so the receiver sees no
            // entry rather than a "0".
            if (YSBSCourseService.getInstance().getDanceMenuId() > 0) {
                params.put("danceMenuId", String.valueOf(YSBSCourseService.getInstance().getDanceMenuId()));
            }
            if (exerciseData != null && exerciseData.danceCompleteInfo != null) {
                params.put("danceCompleteInfo", GsonManager.toJson(exerciseData.danceCompleteInfo));
            }
        } else {
            route = "/course/accompany/complete";
            params.put("motionCompleteInfo", GsonManager.toJson(exerciseData.motionCompleteInfo));
            params.put("userCourseId", String.valueOf(courseModel.userCourseId));
            if (type == 4) {
                params.put("calorieHistogram", getCalorieHistogramData());
            } else if (type == 3) {
                params.put("calorieHistogram", getCalorieHistogramData());
            }
        }
        // These keys are shared by both routes. For example, a type 3 exit yields isFinished
        // "false", and a null exerciseData gives courseCompleteTime "0".
        params.put("courseId", String.valueOf(courseModel.courseId));
        params.put("courseCompleteTime", String.valueOf(exerciseData == null ? 0 : exerciseData.courseCompleteTime));
        params.put("isFinished",
                String.valueOf(type == 4));

        // Records on the shared service whether this exit was a completed playback, alongside the
        // isFinished value sent in the map.
        YSBSCourseService.getInstance().setIsJustDanceFinish(type == 4);

        // The start goes through the application context, so NEW_TASK is mandatory. The HashMap
        // travels as a Serializable extra under "data", and the route goes under "route".
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", params);
        intent.putExtra("route", route);
        BizApplication.getInstance().startActivity(intent);
    }

    /**
     * 进入位置摆放界面
     *
     * @param context 上下文对象
     */
    @Override
    public void enterPuttingPatternScene(Context context) {
        Intent intent = new Intent(context, YSBSPutPatternActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 进入投屏界面
     *
     * @param context 上下文对象
     */
    @Override
    public void enterCastScreenScene(Context context) {
        Intent intent = new Intent(context, YSBSCastScreenActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Pairs the per-interval kcal list from KcalCalculateManager with a fixed collectInterval of
     * 4, then serialises both to JSON for the report page.
     */
    private String getCalorieHistogramData() {
        BarChartView.CalorieHistogram data = new BarChartView.CalorieHistogram();
        data.collectInterval = 4;
        data.calories = KcalCalculateManager.getInstance().getKcalList();
        return GsonManager.toJson(data);
    }
}
