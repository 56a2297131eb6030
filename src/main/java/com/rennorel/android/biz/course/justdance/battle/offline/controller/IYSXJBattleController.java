/*
 * Contract for a battle session: feeding it camera frames with a connection status, and destroying
 * it.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.controller;

import com.rennorel.android.biz.course.model.ProxyFrame;

public interface IYSXJBattleController {

    void destroyBattle();

    void danceShouldUpdateImage(ProxyFrame frame, int connectStatus);

}
