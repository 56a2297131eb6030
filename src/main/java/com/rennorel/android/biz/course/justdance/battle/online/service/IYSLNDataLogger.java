/*
 * Declares the hooks a battle recorder receives when a battle loads and when it unloads.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

public interface IYSLNDataLogger {
    void battleDidload();

    void battleWillUnload();
}
