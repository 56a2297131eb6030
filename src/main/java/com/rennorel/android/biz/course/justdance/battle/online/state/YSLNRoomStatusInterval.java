/*
 * Requests one room's status from the server and turns each answer into listener callbacks.
 * requestStatus stamps a request time, and valid responses go to onReceiveHttpStatus. That method
 * drops any answer not newer than the last accepted one, reports a course change, and classifies
 * the room phase change as a game start, a finish or neither. curState, curCourse and preStateTime
 * carry that comparison between requests, and stopHttpInterval resets them so a later run begins
 * fresh.
 */
package com.rennorel.android.biz.course.justdance.battle.online.state;

import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

//房间状态间隔任务
public class YSLNRoomStatusInterval extends YSLNBaseStatusInterval {

    public static final int GAME_CHANGE_TO_START = 1;
    public static final int GAME_CHANGE_TO_FINISH = 2;
    public static final int GAME_NO_CHANGE = 0;

    private static final String TAG = YSLNRoomStatusInterval.class.getSimpleName();
    private int curState = YSLNCourseState.STATE_CODE_DEFAULT;
    private CourseModel curCourse;
    private long preStateTime;

    /**
     * The parameter map is built once with the roomId and reused for every request. state is the
     * phase the caller already knows, and it decides whether the first response counts as a start
     * or a finish.
     */
    public YSLNRoomStatusInterval(int roomId,int state){
        statusParams = BizCommonFieldMap.buildCommonFieldMap();
        statusParams.put("roomId",String.valueOf(roomId));
        curState = state;
    }

    @Override
    protected void requestStatus(){
        // Overwrites requestTS in the shared map on each request. The requestTS in the response is
        // what orders responses in onReceiveHttpStatus.
        statusParams.put("requestTS",String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().getRoomStatus(statusParams, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> data) {
                if (ObjectHelper.isIllegal(data)) {
                    return;
                }
                // A response flagged illegal is reported as a room error with its status code and
                // hint. A valid one is forwarded only when data, room and user list are all
                // present.
                if (data.isIllegal()) {
                    if(mStateListener != null){
                        mStateListener.onReceiveRoomError(data.statusCode,data.getHint());
                    }
                } else if(!ObjectHelper.isIllegal(data.data) && !ObjectHelper.isIllegal(data.data.room) && !ObjectHelper.isIllegal(data.data.room.userList)){
                    onReceiveHttpStatus(data.data, 0);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "getRoomStatus onFailure t : " + t.toString());
            }
        });
    }

    /**
     * from is passed unchanged to onReceiveRoomState; requestStatus passes 0.
     */
    public void onReceiveHttpStatus(YSLNRoomCommonResponse stateModel,int from) {
        // Responses with an older or equal timestamp are ignored, so a late answer cannot roll the
        // state back. preStateTime starts at 0.
        if(stateModel.requestTS > preStateTime){
            if(!ObjectHelper.isIllegal(stateModel.room) && !ObjectHelper.isIllegal(stateModel.room.course)){
                if((ObjectHelper.isIllegal(curCourse) || curCourse.courseId != stateModel.room.course.courseId)){
                    curCourse = stateModel.room.course;
                    if(mStateListener != null){
                        mStateListener.onReceiveCourseIdChanged(curCourse);
                    }
                }
            }

            int changeTo = GAME_NO_CHANGE;
            LogHelper.i(TAG, "getRoomStatus onReceiveHttpStatus curState : " + curState + " stateModel.roomStatus : " + stateModel.room.roomStatus);
            // Only WAIT or FULL to LOCK counts as a start, and only LOCK back to WAIT or FULL
            // counts as a finish. For example, curState 1 with a new status of 3 gives
            // GAME_CHANGE_TO_START, while WAIT to FULL stays GAME_NO_CHANGE.
            if(stateModel.room.roomStatus != curState){
                if(curState == YSLNCourseState.Room.STATE_ROOM_LOCK
                        && (stateModel.room.roomStatus == YSLNCourseState.Room.STATE_ROOM_WAIT || stateModel.room.roomStatus == YSLNCourseState.Room.STATE_ROOM_FULL)){//回到等待或者满员状态
                    changeTo = GAME_CHANGE_TO_FINISH;
                }else if((curState == YSLNCourseState.Room.STATE_ROOM_WAIT || curState == YSLNCourseState.Room.STATE_ROOM_FULL)
                        && stateModel.room.roomStatus == YSLNCourseState.Room.STATE_ROOM_LOCK){//游戏开始
                    changeTo = GAME_CHANGE_TO_START;
                }
            }
            LogHelper.i(TAG, "getRoomStatus onReceiveHttpStatus changeTo : " + changeTo);
            if(mStateListener != null){
                mStateListener.onReceiveRoomState(stateModel.room, changeTo, from);
            }
            // Updated after the callback, so during onReceiveRoomState getCurState still returns
            // the old phase.
            curState = stateModel.room.roomStatus;
            preStateTime = stateModel.requestTS;
        }

    }

    @Override
    public void stopHttpInterval() {
        super.stopHttpInterval();
        curState = YSLNCourseState.STATE_CODE_DEFAULT;
        preStateTime = 0;
        curCourse = null;

    }

    public int getCurState() {
        return curState;
    }
}
