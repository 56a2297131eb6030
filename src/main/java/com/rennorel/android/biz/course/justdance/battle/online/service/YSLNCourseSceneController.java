/*
 * Opens the pause menu dialog and launches the battle's screens with explicit intents. Every
 * dialog shown is kept in a list so hideMoreScene can dismiss all of them at once. Moving to the
 * course or report screen also posts a finish-page event over the event bus that names the screen
 * being left.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNCourseActivity;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNHomeActivity;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNReportActivity;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNRoomActivity;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.YSLNMoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.EventBusManager;

import java.util.ArrayList;
import java.util.List;

public class YSLNCourseSceneController implements IYSLNCourseSceneController {

    /**
     * Holds every dialog shown since the last hideMoreScene; showing the menu repeatedly adds one
     * entry each time.
     */
    private List<MoreDialog> dialogList = new ArrayList<>();
    private String lastPageName;

    @Override
    public void showMoreScene(FragmentActivity activity, MoreDialog.MoreListener moreListener) {
        MoreDialog dialog = new YSLNMoreDialog();
        dialog.setListener(moreListener);
        // Every dialog uses the same fragment tag, its simple class name.
        dialog.show(activity.getSupportFragmentManager(), YSLNMoreDialog.class.getSimpleName());
        if (dialogList != null) {
            dialogList.add(dialog);
        }
    }

    @Override
    public void hideMoreScene() {
        if (dialogList != null && !dialogList.isEmpty()) {
            for (MoreDialog dialog : dialogList) {
                if (dialog != null && dialog.isAdded()) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws after
                    // the activity has saved its state. Clearing the listener stops a dismissed
                    // dialog from calling back.
                    dialog.dismissAllowingStateLoss();
                    dialog.setListener(null);
                }
            }
            // The list is cleared even for dialogs that were never added, so each one is tracked
            // only until the next hide.
            dialogList.clear();
        }
    }

    @Override
    public void enterHomeScene(Context context) {
        Intent intent = new Intent(context, YSLNHomeActivity.class);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. An Activity context does not need the flag.
        if (context instanceof Application) {
            // 非 activity 的 context 启动 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void enterRoomScene(Context context) {
        Intent intent = new Intent(context, YSLNRoomActivity.class);
        if (context instanceof Application) {
            // 非 activity 的 context 启动 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void enterCourseMainScene(Context context) {
        Intent intent = new Intent(context, YSLNCourseActivity.class);
        if (context instanceof Application) {
            // 非 activity 的 context 启动 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The room screen is asked to close only after the course screen has been started.
        finishPage(YSLNRoomActivity.class.getSimpleName());
    }

    @Override
    public void enterCourseReportScene(Context context, int courseId, int gameId, ExerciseDataModel exerciseData) {
        Intent intent = new Intent(context, YSLNReportActivity.class);
        // These extra keys must match what the report screen reads.
        intent.putExtra("route", "game/report");
        intent.putExtra("courseId", courseId);
        intent.putExtra("gameId", gameId);
        intent.putExtra("exerciseData", exerciseData);
        if (context instanceof Application) {
            // 非 activity 的 context 启动 Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Closes the course screen once the report screen has been started.
        finishPage(YSLNCourseActivity.class.getSimpleName());
    }

    /**
     * Only posts the page name on the event bus; closing the page is left to whoever receives the
     * event.
     */
    private void finishPage(String pageName) {
        EventBusEvents.YSLNFinishPage finishPage = new EventBusEvents.YSLNFinishPage();
        finishPage.pageName = pageName;
        EventBusManager.post(finishPage);
    }
}
