/*
 * Keeps one shared copy of the room's player list and derives counts from it.
 * saveAndUpdatePlayerRoomState replaces the list and posts it in an event bus event, and the count
 * and readiness queries then read that same list. Every count skips entries whose userId is zero
 * or less. The two change methods compare against a count remembered from their previous call or
 * set by the matching setter, so the setters seed a baseline before changes are polled.
 */
package com.rennorel.android.biz.course.justdance.battle.online.state;

import android.text.TextUtils;

import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//管理房间内用户的加入 & 准备状态
public class YSLNPlayerManager {

    public static final String TAG = "YSLNPlayerManager";

    private static final int PLAYER_MAX_COUNT = 4;

    private static volatile YSLNPlayerManager instance = null;
    private String mMineColor = "";
    private int roomPlayerCount  = 0;
    /**
     * Starts at 1, not 0, so a first getPlayerReadyCountChange with exactly one ready player
     * returns 0.
     */
    private int playerReadyCount = 1;
    private HashMap<Integer,LoginModel> playerMap = new HashMap<>();
    private List<LoginModel> playerStatusList = new ArrayList<>();

    private YSLNPlayerManager() {

    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance.
     */
    public static YSLNPlayerManager getInstance() {
        if (instance == null) {
            synchronized (YSLNPlayerManager.class){
                if (instance == null) {
                    instance = new YSLNPlayerManager();
                }
            }

        }
        return instance;
    }

    /**
     * Stores the caller's list reference itself, so later edits to that list show up in every
     * query here.
     */
    public void saveAndUpdatePlayerRoomState(List<LoginModel> playerList){
        playerStatusList = playerList;
        EventBusEvents.YSLNPlayerRoomStatus event = new EventBusEvents.YSLNPlayerRoomStatus();
        event.players = playerStatusList;
        EventBusManager.postSticky(event);
    }

    public List<LoginModel> getPlayerRoomInfo(){
        return playerStatusList;
    }

    /**
     * Returns false for a null or empty list. Otherwise it returns true only when every occupied
     * seat is ready; for example, statuses 1 and 2 on two occupied seats give false, while a seat
     * with userId 0 is ignored whatever its status.
     */
    public boolean isPlayerAllReady(){
        boolean isPlayerReady = true;
        if (playerStatusList != null && !playerStatusList.isEmpty()){
            for (LoginModel model : playerStatusList){
                if (model.userId > 0 && model.userRoomStatus != YSLNCourseState.Player.STATE_PLAYER_READY){
                    isPlayerReady = false;
                    break;
                }
            }
        } else {
            isPlayerReady = false;
        }
        return isPlayerReady;
    }

    public int getRoomPlayerCount(){
        int roomPlayerCount = 0;
        if (playerStatusList != null && !playerStatusList.isEmpty()){
            for (LoginModel model : playerStatusList){
                if (model.userId > 0){
                    roomPlayerCount += 1;
                }
            }

        }
        return roomPlayerCount;
    }

    public String getMineColor() {
        return mMineColor;
    }

    /**
     * Null or empty input is ignored and the previous color is kept. A value without '#' gets one
     * prefixed, so "FF0000" is stored as "#FF0000".
     */
    public void setMineColor(String mineColor) {
        if (!TextUtils.isEmpty(mineColor)){
            if (!mineColor.contains("#")){
                mineColor = "#" + mineColor;
            }

            mMineColor = mineColor;
        }
    }

    /**
     * 获取房间人数的变化情况 1为增加 0为没变化化 -1为减少
     */
    public int getPlayerCountChange(){
        // Compares with the count remembered last time, then remembers the new one. For example,
        // going from 2 to 3 players returns 1, and a second call with no change returns 0.
        int curRoomPlayerCount = getRoomPlayerCount();
        int result = Integer.compare(curRoomPlayerCount,roomPlayerCount);
        roomPlayerCount = curRoomPlayerCount;
        LogHelper.i("roomPlayerCount",""+roomPlayerCount);
        return result;
    }

    /**
     * 获取房间准备人数的变化情况 1为增加 0为没变化化 -1为减少
     */
    public int getPlayerReadyCountChange(){
        int result = 0;
        // A null or empty list returns 0 and leaves the remembered ready count untouched.
        if (playerStatusList != null && !playerStatusList.isEmpty()){
            int curReadyPlayerCount = 0;
            for (LoginModel model : playerStatusList){
                if (model.userId > 0 && model.userRoomStatus == YSLNCourseState.Player.STATE_PLAYER_READY){
                    curReadyPlayerCount += 1;
                }
            }
            result = Integer.compare(curReadyPlayerCount,playerReadyCount);
            playerReadyCount = curReadyPlayerCount;
            LogHelper.i("playerReadyCount",""+playerReadyCount);
        }

        return result;
    }

    /**
     * Seeds the baseline for getPlayerCountChange from the given list without storing that list. A
     * null list throws a NullPointerException in the loop.
     */
    public void setRoomPlayerCount(List<LoginModel> userList) {
        int curRoomPlayerCount = 0;
        for (LoginModel model : userList){
            if (model.userId > 0){
                curRoomPlayerCount += 1;
            }
        }

        roomPlayerCount = curRoomPlayerCount;
    }

    /**
     * Seeds the baseline for getPlayerReadyCountChange, counting only occupied seats whose status
     * is ready. The parameter shadows the field, so the stored list is not changed.
     */
    public void setPlayerReadyCount(List<LoginModel> playerStatusList) {
        int curReadyPlayerCount = 0;
        for (LoginModel model : playerStatusList){
            if (model.userId > 0 && model.userRoomStatus == YSLNCourseState.Player.STATE_PLAYER_READY){
                curReadyPlayerCount += 1;
            }
        }
        playerReadyCount = curReadyPlayerCount;
    }
}
