/*
 * Lifecycle callbacks for an offline dance battle flow: paired load and unload hooks for the
 * process, battle, room and scan stages, plus delivery of frames.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.controller;

import com.rennorel.android.biz.course.model.ProxyFrame;

public interface IYSXJProcessController {
    void processDidLoad();

    void processWillUnload();

    void didUpdateImage(ProxyFrame frame, int connectStatus);

    void battleDidLoad();

    void battleWillUnload();

    void roomDidLoad();

    void roomWillUnload();

    void scanDidLoad();

    void scanWillUnload();

}
