/*
 * Groups the constants that describe an online battle room: two top-level codes, player readiness
 * states in Player, room phases in Room, and server error codes in ErrorCode. YSLNPlayerManager
 * compares player entries against Player.STATE_PLAYER_READY. YSLNRoomStatusInterval compares Room
 * phases to decide whether a game started or finished.
 */
package com.rennorel.android.biz.course.justdance.battle.online.state;

public class YSLNCourseState {
    public static final int STATE_CODE_NOT_CONNECTED = 1000;
    /**
     * Starting and reset value for the interval's current room state. It matches no Room phase, so
     * the first response can never be read as a start or a finish transition.
     */
    public static final int STATE_CODE_DEFAULT = -1;

    /**
     * Values run from 1 to 4. The ready checks and ready counts treat only STATE_PLAYER_READY as
     * ready, so offline and playing players count as not ready.
     */
    static public class Player{
        /**
         * 用户就绪状态 准备
         */
        public static final int STATE_PLAYER_READY = 1;
        /**
         * 用户就绪状态 未准备
         */
        public static final int STATE_PLAYER_NOT_READY = 2;
        /**
         * 用户就绪状态 离线 即加入房间的状态
         */
        public static final int STATE_PLAYER_OFFLINE = 3;
        /**
         * 用户就绪状态 正在游戏中 即已经开始游戏 显示黑色背景
         */
        public static final int STATE_PLAYER_PLAYING = 4;
    }

    /**
     * 房间状态
     */
    public static class Room{
        /**
         * 房间状态 等待中
         */
        public static final int STATE_ROOM_WAIT = 1;
        /**
         * 房间状态 满员 等待点击开始游戏
         */
        public static final int STATE_ROOM_FULL = 2;
        /**
         * 房间状态 游戏中
         */
        public static final int STATE_ROOM_LOCK = 3;
    }
    
    /**
     * Error codes are strings, not ints, and each value equals its own constant name, so a server
     * code is matched by string equality.
     */
    public static class ErrorCode{
        /**
         * 房间不存在
         */
        public static final String A1201 = "A1201";
        /**
         * 房间人数已经达到上限
         */
        public static final String A1202 = "A1202";
        /**
         * 获取头像失败
         */
        public static final String A1203 = "A1203";
        /**
         * 创建房间失败
         */
        public static final String A1204 = "A1204";
        /**
         * 创建者非法
         */
        public static final String A1205 = "A1205";
        /**
         * 游戏未开始 不允许踢除其他用户
         */
        public static final String A1206 = "A1206";
        /**
         * 被踢除的用户不存在
         */
        public static final String A1207 = "A1207";
        /**
         * 继续创建房间 正在匹配
         */
        public static final String A1208 = "A1208";
        /**
         * 房主还没准备
         */
        public static final String A1209 = "A1209";
        /**
         * 需要2个及以上玩家才能开始游戏
         */
        public static final String A1210 = "A1210";
        /**
         * 其他玩家未准备完毕
         */
        public static final String A1211 = "A1211";
        /**
         * 用户已退出房间
         */
        public static final String A1212 = "A1212";
        /**
         * 房间号不能是用户自己的userId
         */
        public static final String A1213 = "A1213";
        /**
         * 该房间人数已满，不允许加入房间
         */
        public static final String A1214 = "A1214";
    }
    
    
    
}
