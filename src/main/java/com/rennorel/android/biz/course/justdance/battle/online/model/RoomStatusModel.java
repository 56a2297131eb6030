/*
 * Plain holder for a room's game and course ids, room status, per-user status list and a
 * timestamp.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import com.rennorel.android.biz.login.model.LoginModel;

import java.util.List;

/**
 * 房间的状态信息
 */
public class RoomStatusModel {

    public int gameId;
    public int courseId;
    public int roomStatus;
    public List<LoginModel> userStatusList;
    public long ts;
}
