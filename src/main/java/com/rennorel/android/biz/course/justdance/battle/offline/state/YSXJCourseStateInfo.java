/*
 * Pairs a state code with a user-facing reason string that the constructor picks from the code.
 * The fields are public and are not updated after construction.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.state;

public class YSXJCourseStateInfo {
    public int serverState;

    public String reason;

    public YSXJCourseStateInfo(int serverState) {
        this.serverState = serverState;

        switch (serverState) {
            case YSXJCourseState.STATE_CODE_NOT_CONNECTED:
                reason = "连接失败";
                break;
            case YSXJCourseState.Room.STATE_ROOM_FULL:
                reason = "房间人数已满";
                break;
            case YSXJCourseState.Room.STATE_ROOM_LOCK:
                reason = "房间人数已满";
                break;
            case YSXJCourseState.WebSocket.WS_DISCONNECT:
                reason = "已断开与电视的连接";
                break;
            // Any code without its own case, such as ready, the battle phases and the connecting
            // or connected WebSocket states, gets an empty reason rather than null.
            default:
                reason = "";
        }
    }
}
