/*
 * Integer message-type codes numbered 1 to 7, each labelled by a comment. None of them is 0, the
 * default of an unset int field such as YSXJWSBaseModel.messageType.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.net.websocket;

public class YSXJWSMessageType {
    // 舞感
    public static final int MSG_TYPE_GROOVE = 1;
    // 骨架
    public static final int MSG_TYPE_SKELETON = 2;
    // 用户信息
    public static final int MSG_TYPE_USER_INFO = 3;
    // 时间轴
    public static final int MSG_TYPE_TIMELINE = 4;
    // 舞蹈状态
    public static final int MSG_TYPE_DANCE_STATUS = 5;
    // 对战状态
    public static final int MSG_BATTLE_STATUS = 6;
    // 踢人
    public static final int MSG_KICK_OUT = 7;
}
