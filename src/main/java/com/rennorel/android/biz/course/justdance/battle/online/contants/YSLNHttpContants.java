/*
 * String keys shared by code that builds or reads online-battle HTTP parameters, so each field
 * name is spelled the same way wherever it is used.
 */
package com.rennorel.android.biz.course.justdance.battle.online.contants;

public class YSLNHttpContants {
    public static final String TS = "ts";
    public static final String GAME_ID = "gameId";
    public static final String ROOM_ID = "roomId";
    public static final String MESSAGE = "message";
    public static final String USER_STATUS = "userStatus";
    public static final String PLAYER_COLOR = "playerColor";
    public static final String REQUEST_TS = "requestTS";
    public static final String ROOM_PIN_CODE = "roomPinCode";
    public static final String COURSE_ID = "courseId";
}
