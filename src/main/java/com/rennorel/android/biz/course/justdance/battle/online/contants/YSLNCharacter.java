/*
 * Integer codes that tell the room owner (1) apart from a player who joined the room (2).
 */
package com.rennorel.android.biz.course.justdance.battle.online.contants;

public class YSLNCharacter {
    /**
     * 房主
     */
    public static final  int CHARACTER_ROOM_OWNER = 1;
    /**
     * 房客
     */
    public static final int CHARACTER_PLAYER=2;
}
