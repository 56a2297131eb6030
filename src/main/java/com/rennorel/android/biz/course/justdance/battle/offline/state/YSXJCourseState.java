/*
 * Integer codes for the offline battle flow, grouped by source: the default and not-connected
 * codes at top level, WebSocket link states, battle phases, and room join results. No two codes
 * share a value, so one int can hold any of them without ambiguity. YSXJServerStateManager and
 * YSXJCourseStateInfo both store codes from these groups in plain int fields.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.state;

public class YSXJCourseState {
    //无状态（做任何事情之前的默认状态）
    public static final int STATE_CODE_DEFAULT = 0;
    //未连接
    public static final int STATE_CODE_NOT_CONNECTED = 1000;

    public static class WebSocket {
        //WebSocket连接状态：连接中
        public static final int WS_CONNECTING = 90000;
        //WebSocket连接状态：已连接
        public static final int WS_CONNECTED = 90001;
        //WebSocket已断开
        public static final int WS_DISCONNECT = 90002;
    }
    public static class Battle {
        //battleState房间加锁状态
        public static final int STATE_CODE_LOCK = 2000;
        //battleState舞蹈开始状态
        public static final int STATE_CODE_PLAY = 3000;
        //battleState竞舞结束
        public static final int STATE_CODE_FINISH = 4000;
    }
    /**
     * STATE_ROOM_READY is 1, far below the error codes 1004 and 1005.
     */
    public static class Room {
        //房间状态：就绪
        public static final int STATE_ROOM_READY = 1;
        //房间状态：房间人数已满
        public static final int STATE_ROOM_FULL = 1004;
        //房间状态：房间已上锁，不能加入房间
        public static final int STATE_ROOM_LOCK = 1005;
    }
}
