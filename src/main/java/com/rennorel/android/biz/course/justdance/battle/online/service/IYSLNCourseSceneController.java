/*
 * Declares the navigation contract for the online battle: showing and hiding a pause menu dialog
 * over an activity, and moving between the home, room, course and report screens.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.components.exercise.ExerciseDataModel;

public interface IYSLNCourseSceneController {
    void showMoreScene(FragmentActivity activity, MoreDialog.MoreListener moreListener);

    void hideMoreScene();

    void enterHomeScene(Context context);

    void enterRoomScene(Context context);

    void enterCourseMainScene(Context context);

    void enterCourseReportScene(Context context, int courseId, int gameId, ExerciseDataModel exerciseDataModel);
}
