package com.rennorel.android.biz.course.justdance.battle.offline.model;

public class YSXJRoomStatusModel {
    /**
     * Status values start at 0, unlike battleStatus.
     */
    public int roomStatus;//房间状态 int, 0排队中 1准备 2房间打开未开始 3开始游戏 4结束游戏
}
