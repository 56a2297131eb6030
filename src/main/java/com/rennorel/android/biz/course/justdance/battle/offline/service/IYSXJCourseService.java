/*
 * Declares the course entry points that outside modules call: entering a course from the app or
 * from a link with a server address, pausing and resuming through the more dialog, and moving
 * between the room, putting-phone and putting-pattern steps. It also covers exiting the course and
 * forwarding frames per player number.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.service;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;

public interface IYSXJCourseService {
    void enterCourseFromAPP(String url);

    void enterCourseFromLink(String url);

    void resumePlay();

    void pausePlay(AppCompatActivity activity, MoreDialog.MoreListener listener);

    void exitCourse();

    void enterPuttingPhone();

    void exitPuttingPhone();

    void enterRoom();

    void exitRoom();

    void puttingPatternAdjustingCompleted();

    void didUpdateImage(ProxyFrame frame, int playerNum);
}
