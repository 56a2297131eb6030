/*
 * Declares the outward entry points of the online battle. These cover entering a room from a
 * server room response, leaving it, starting play, pausing and resuming through a menu, and
 * passing camera frames with their input size.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;

public interface IYSLNCourseService {
    /**
     * The implementation shown takes the local player's role from the room's user list, not from
     * the character argument.
     */
    void enterOnlineBattle(Context context, YSLNRoomCommonResponse yslnRoomCommonResponse, int character, String inviteCode, int httpStatus);

    void exitOnlineBattle(Activity activity);

    void startBattle(Context context, CourseModel currentCourseModel);

    void pausePlay(FragmentActivity fragmentActivity, MoreDialog.MoreListener moreListener);

    void resumePlay();

    void exitCourse();

    void didUpdateImage(ProxyFrame proxyFrame, int inputSize);
}
