/*
 * Lifecycle contract for an online battle game: paired load and unload hooks for the room, the
 * battle and the whole process, plus a per-frame callback that carries a ProxyFrame and the
 * current time in milliseconds.
 */
package com.rennorel.android.biz.course.justdance.battle.online.controller;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;

/**
 * 游戏过程控制器
 */
public interface IYSLNProcessController {
    /********** room ***********/
    void roomDidLoad();
    void roomWillUnload();
    /********** battle ***********/
    void battleDidLoad(CourseModel courseModel);
    void battleWillUnload();
    /********** process ***********/
    void processDidLoad(boolean isRoomOwner);
    void processWillUnload();

    /*********draw****/
    void didUpdateImage(ProxyFrame proxyFrame, int currentTimeMS);
}
