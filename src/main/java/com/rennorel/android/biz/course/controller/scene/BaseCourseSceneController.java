/*
 * Turns course lifecycle steps into navigation: each enter method either builds an explicit intent
 * for one screen and starts it from the caller's context, or posts an event bus message. The
 * unload method packs the finished exercise data into a string map and routes it to a result
 * screen or a completion event. The screen or dialog chosen depends on flags read from the
 * CourseService singleton (TC, WuKong, current motion) or on the course model's style and source
 * type. The only state kept between calls is the more-options dialog last shown.
 */
package com.rennorel.android.biz.course.controller.scene;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.discipline.page.CourseResultActivity;
import com.rennorel.android.biz.course.discipline.page.CourseVideoResultActivity;
import com.rennorel.android.biz.course.discipline.page.mainprocess.GradienterActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.page.PositionAndMotionActivity;
import com.rennorel.android.biz.course.page.display.DisplayActivity;
import com.rennorel.android.biz.course.page.display.YSTCDisplayActivity;
import com.rennorel.android.biz.course.physical.page.YSTCReportActivity;
import com.rennorel.android.biz.course.view.BarChartView;
import com.rennorel.android.biz.course.view.DisciplineMoreDialog;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.PhysicalMoreDialog;
import com.rennorel.android.biz.course.view.WuKongMoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataLogger;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.components.exercise.MotionReportModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.HashMap;

/**
 * The dismiss step in enterMoreScene only sees dialogs that were shown through this same instance.
 */
public class BaseCourseSceneController implements ICourseSceneController {

    private final static String TAG = BaseCourseSceneController.class.getSimpleName();


    /**
     * Last dialog shown by enterMoreScene, kept so the next call can dismiss it before creating a
     * replacement; this keeps at most one such dialog per controller.
     */
    private MoreDialog moreDialog;

    @Override
    public void enterMotionAnimationScene(Context context) {

        // TC courses swap the default display screen for the YSTC variant, and the first intent is
        // discarded in that case.
        Intent intent = new Intent(context, DisplayActivity.class);
        if (CourseService.getInstance().isTC()) {
            intent = new Intent(context, YSTCDisplayActivity.class);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context; an activity context keeps the new screen in the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

    }

    @Override
    public void enterPuttingPatternScene(Context context) {
        Intent intent = new Intent(context, GradienterActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void enterLocatingUserPositionScene(Context context) {
        AliLogManager.loge(TAG, "enterLocatingUserPositionScene");
        Intent intent = new Intent(context, PositionAndMotionActivity.class);
        // The same activity serves both this step and the motion step, and only the action string
        // tells them apart: "position" here, "motion" in enterCourseMotionMainScene.
        intent.setAction("position");
        if (context instanceof Application){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void enterCourseMotionMainScene(Context context) {
        AliLogManager.loge(CourseService.TAG, CourseService.getInstance().getCurrentMotionName() + " enterCourseMotionMainScene skipPositionLockScene:"+(CourseService.getInstance().currentMotion() != null ? CourseService.getInstance().currentMotion().skipPositionLockScene : "null"));
        // The activity opens directly in motion mode only when a current motion exists and its
        // skipPositionLockScene flag is true. A null current motion or a false flag falls through
        // to posting GoToMotionPageEvent.
        if (CourseService.getInstance().currentMotion() != null && CourseService.getInstance().currentMotion().skipPositionLockScene) {
            Intent intent = new Intent(context, PositionAndMotionActivity.class);
            intent.setAction("motion");
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            EventBusManager.post(new EventBusEvents.GoToMotionPageEvent());
        }
    }

    @Override
    public void enterMoreScene(BaseActivity context, MoreDialog.MoreListener actionListener) {

        try {
            // A previous dialog still attached is dismissed with state loss allowed, so this also
            // works after the host activity has saved its state, where a plain dismiss would
            // throw.
            if (moreDialog != null) {
                if (moreDialog.isAdded()) {
                    moreDialog.dismissAllowingStateLoss();
                }
                moreDialog = null;
            }

            String tag = null;
            // Order matters: a course that reports both TC and WuKong gets the physical dialog.
            // Only the discipline dialog hides its next action, and it does so when the current
            // motion is the last one. The tag passed to show is the chosen dialog's simple class
            // name.
            if (CourseService.getInstance().isTC()){
                moreDialog= new PhysicalMoreDialog();
                tag = PhysicalMoreDialog.class.getSimpleName();
            }else if (CourseService.getInstance().isWuKong()){
                moreDialog= new WuKongMoreDialog();
                tag = WuKongMoreDialog.class.getSimpleName();
            }else {
                moreDialog = new DisciplineMoreDialog();
                tag = DisciplineMoreDialog.class.getSimpleName();
                moreDialog.setHideNext(CourseService.getInstance().isLastMotion());
            }


            moreDialog.setListener(actionListener);
            if (!moreDialog.isAdded()) {
                moreDialog.show(context.getSupportFragmentManager(), tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null course model ends the call before data is touched. On every later path data must be
     * non-null, because each branch reads its fields.
     */
    public void containerWillUnloadWithExerciseData(ExerciseDataModel data, CourseModel courseModel, boolean isFinished) {
        if (courseModel == null){
            return;
        }
        // style 3 courses only report once finished
        if (courseModel.courseStyle == 3 && !isFinished) {
            // An unfinished style 3 course returns here with no map, no event and no screen.
            return;
        }
        HashMap<String, String> resultMap = new HashMap<>();
        String route;
        // The single-motion payload reads only the first entry of courseModel.motionList and of
        // data.motionCompleteInfo, so both lists must be non-empty or get(0) throws
        // IndexOutOfBoundsException. Every value is stored as text through String.valueOf; for
        // example, isFinished false becomes "false".
        if (courseModel.sourceType == 1) {// single motion
            route = "/motion/complete";
            MotionModel motionModel = courseModel.motionList.get(0);
            resultMap.put("setHoldingTime", String.valueOf(motionModel.holdingTime));
            resultMap.put("setRoundCount", String.valueOf(motionModel.roundCount));
            resultMap.put("isFinished", String.valueOf(isFinished));
            resultMap.put("motionId", String.valueOf(motionModel.motionId));
            AliLogManager.loge(TAG, route);

            MotionReportModel motionCompleteInfo = data.motionCompleteInfo.get(0);
            resultMap.put("counterFloaterTouch", String.valueOf(motionCompleteInfo.counterFloaterTouch));
            resultMap.put("realHoldingTime", String.valueOf(motionCompleteInfo.realHoldingTime));
            resultMap.put("countdownLeft", String.valueOf(motionCompleteInfo.countdownLeft));
            resultMap.put("assistantFloaterTouch", String.valueOf(motionCompleteInfo.assistantFloaterTouch));
            resultMap.put("poseRuleTriggerCount", String.valueOf(motionCompleteInfo.poseRuleTriggerCount));
        } else {
            // The course payload carries the whole motionCompleteInfo list as one JSON string,
            // plus the calorie histogram JSON, instead of per-field entries.
            route = "/course/complete";
            resultMap.put("courseId", String.valueOf(courseModel.courseId));
            resultMap.put("courseCompleteTime", String.valueOf(data.courseCompleteTime));

            AliLogManager.loge(TAG, "exerciseDataModel.motionCompleteInfo == " + GsonManager.toJson(data.motionCompleteInfo));
            resultMap.put("motionCompleteInfo", GsonManager.toJson(data.motionCompleteInfo));

            resultMap.put("isFinished", String.valueOf(isFinished));
            resultMap.put("userCourseId", String.valueOf(courseModel.userCourseId));
            resultMap.put("dateSeq", String.valueOf(courseModel.dateSeq));
            resultMap.put("isExperience", String.valueOf(courseModel.isExperience));
            resultMap.put("calorieHistogram", getCalorieHistogramNewData());
        }


        //main process
        LogHelper.i("main process: CourseUIContainer route:" + route);
        // WuKong is checked before courseStyle, so a WuKong course takes the event path whatever
        // its style. Its recover data is cleared before the completion event carrying the map is
        // posted.
        if ((courseModel.isWuKong())) {
            new ExerciseDataLogger().clearRecoverData();
            EventBusEvents.WuKongCompleteEvent event = new EventBusEvents.WuKongCompleteEvent();
            event.courseResultMap = resultMap;
            event.isFinished = isFinished;
            EventBusManager.post(event);
        } else if (courseModel.courseStyle == 3) {
            //TC课程结束
            Intent intent = new Intent(BizApplication.getInstance(), YSTCReportActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("physical_info", GsonManager.toJson(data.physicalInfo));
            intent.putExtra("motion_complete_info", GsonManager.toJson(data.motionCompleteInfo));
            intent.putExtra("user_course_id", String.valueOf(courseModel.userCourseId));
            BizApplication.getInstance().startActivity(intent);
        } else {
            AliLogManager.loge(TAG, "containerWillUnloadWithExerciseData -> courseModel.courseStyle == " + courseModel.courseStyle);
            // isVideoDiscipline selects the video result screen. Either screen receives the map, a
            // serializable HashMap, under "data" and one of the two route strings set above under
            // "route".
            Intent intent = new Intent(BizApplication.getInstance(), courseModel.isVideoDiscipline() ? CourseVideoResultActivity.class : CourseResultActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data", resultMap);
            intent.putExtra("route", route);
            BizApplication.getInstance().startActivity(intent);
            AliLogManager.loge(TAG, "containerWillUnloadWithExerciseData finish");
        }
    }

    /**
     * Wraps the kcal list currently held by KcalCalculateManager in a histogram object with
     * collectInterval fixed at 4, then serializes it to JSON. The output reflects whatever list
     * the manager holds at call time.
     */
    private String getCalorieHistogramNewData() {
        BarChartView.CalorieHistogram calorieHistogram = new BarChartView.CalorieHistogram();
        calorieHistogram.collectInterval = 4;
        calorieHistogram.calories = KcalCalculateManager.getInstance().getKcalList();
        return GsonManager.toJson(calorieHistogram);
    }

}
