/*
 * Payload of both the create-room and join-room responses in this code, holding the room and a
 * requestTS timestamp.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

public class YSLNRoomCommonResponse {

    public RoomModel room;
    public long requestTS;
}
