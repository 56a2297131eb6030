/*
 * Defines the integer action codes 0 through 7 used by the online battle room, covering the status
 * interval, creating and joining a room, changing the course, getting ready, starting, kicking a
 * player and leaving. Each value is distinct and consecutive.
 */
package com.rennorel.android.biz.course.justdance.battle.online.state;

public class YSLNAction {
    /**
     * 房间状态更新间隔时间
     */
    public static final int ACTION_ROOM_STATUS_INTERVAL = 0;
    /**
     * 创建房间
     */
    public static final int ACTION_CREATE_ROOM = 1;
    /**
     * 用户加入房间
     */
    public static final int ACTION_JOIN_ROOM = 2;
    /**
     * 更改曲目
     */
    public static final int ACTION_CHANGE_COURSE = 3;
    /**
     * 用户准备并且改变头像 适合第一次准备 & 更换头像
     */
    public static final int ACTION_USER_READY = 4;
    /**
     * 客户端发起 开始游戏
     */
    public static final int ACTION_START_GAME = 5;
    /**
     * 客户端发起 踢掉玩家
     */
    public static final int ACTION_KICK_OUT_PLAYER = 6;
    /**
     * 离开房间
     */
    public static final int ACTION_EXIT_GAME = 7;
}
