/*
 * Serializable snapshot of a battle room: its ids, pin code, status, course and member list.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;
import java.util.List;

public class RoomModel implements Serializable {

    public int roomId;
    public int gameId;
    public int roomOwnerId;
    public String roomPinCode;
    public int roomStatus;

    public CourseModel course;
    public List<LoginModel> userList;


    /**
     * Only a roomStatus of exactly 1 counts as workable; any other value, including the default 0,
     * returns false.
     */
    public boolean canRoomWork(){
        return 1 == roomStatus;
    }
}
