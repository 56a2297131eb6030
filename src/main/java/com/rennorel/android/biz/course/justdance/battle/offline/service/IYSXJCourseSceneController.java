/*
 * Declares the scene-switching operations for the offline battle course. These are showing and
 * hiding the more dialog over an activity, and opening each course page from a given Context.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.service;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.view.MoreDialog;

public interface IYSXJCourseSceneController {
    void showMoreScene(AppCompatActivity activity, MoreDialog.MoreListener listener);

    void hideMoreScene();

    void enterRoomScene(Context context);

    void enterGuideScene(Context context);

    void enterScanScene(Context context);

    void enterCourseMainScene(Context context);

    void enterPuttingPatternScene(Context context);

    void enterCourseReportScene(Context context);
}
