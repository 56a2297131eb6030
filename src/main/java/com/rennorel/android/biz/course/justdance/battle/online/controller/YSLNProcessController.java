/*
 * Drives an online dance battle through three nested phases: the process, the room and the battle.
 * While in a room it polls room status over HTTP, passing 1000 ms in the room and 5000 ms once a
 * battle starts. It turns status changes into event-bus posts: game start for non-owners, game
 * finish, course change and selected error codes. During a battle it owns a YSLNBattleController
 * and forwards frames and timeline ticks to it. When the timeline completes or the poll reports
 * the game finished, exitBattle runs at most once per battle, shows the report scene and tears the
 * battle down.
 */
package com.rennorel.android.biz.course.justdance.battle.online.controller;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.justdance.battle.online.model.RoomModel;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNBattleDataLogger;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseSceneController;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNBaseStatusInterval;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNRoomStatusInterval;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

/**
 * 游戏过程控制器 model 可以共享
 */
public class YSLNProcessController implements IYSLNProcessController, ITimeline {
    private static final String TAG = "YSLNProcessController";

    private YSLNCourseSceneController mCourseUIContainer;


    /**
     * Guards roomDidLoad and roomWillUnload so that each one acts only on a real change of state.
     */
    private boolean mIsInRoom = false;
    /**
     * Set from the room status when a game starts and passed to the report scene; stays -1 until
     * then.
     */
    public int mGameId = -1;
    /**
     * Polling starts only when setRoomId has stored a positive id.
     */
    private int mRoomId = -1;
    private boolean mIsRoomOwner = false;
    /**
     * Last error code reported by the room poll, returned by getErrorCode; empty until an error
     * arrives.
     */
    private String sendErrorCode = "";

    private YSLNBattleController battleController;
    public YSLNRoomStatusInterval roomStatusInterval;
    //课程数据收集模型
    private YSLNBattleDataLogger battleDataLogger;
    //当前战斗课程
    public CourseModel mBattleStartCourseModel;
    //当前战斗是否结束
    private boolean hasBattleEndToPostComplete=false;


    /**
     * Creates the scene controller without registering on the event bus.
     */
    public YSLNProcessController() {
        mCourseUIContainer = new YSLNCourseSceneController();
    }

    @Override
    public void processDidLoad(boolean isRoomOwner) {
        mIsRoomOwner = isRoomOwner;
        // Registration and a new container happen only after processWillUnload has nulled the
        // container; the first call after construction finds it present and registers nothing.
        if (mCourseUIContainer == null) {
            EventBusManager.register(this);
            mCourseUIContainer = new YSLNCourseSceneController();
        }

        // The logger survives process reloads and is created only once.
        if (battleDataLogger == null) {
            battleDataLogger = new YSLNBattleDataLogger();
        }
    }

    @Override
    public void processWillUnload() {
        // The container serves as the loaded flag, so unregistering is skipped when the process
        // was already unloaded.
        if (mCourseUIContainer != null) {
            EventBusManager.unregister(this);
        }
        // Leaving the process also leaves the room, which stops any polling.
        roomWillUnload();
        mCourseUIContainer = null;
    }

    @Override
    public void roomDidLoad() {
        if (mIsInRoom) {
            return;
        }
        mIsInRoom = true;
        LogHelper.i(TAG, "roomDidLoad");
        // Each room entry clears the battle data collected so far.
        if (battleDataLogger != null) {
            battleDataLogger.reset();
        }
        //开启HTTP 轮训
        if (mRoomId > 0) {
            startRoomStatusInterval(mRoomId, 1000);
        }
    }

    @Override
    public void roomWillUnload() {
        if (!mIsInRoom) {
            return;
        }
        mIsInRoom = false;
        stopRoomStatusInterval();
        LogHelper.i(TAG, "roomWillUnload");
    }

    @Override
    public void battleDidLoad(CourseModel courseModel) {
        LogHelper.i(TAG, "battleDidLoad battleController == null : " + (battleController == null));
        // A second battleDidLoad while a battle is active is ignored; battleWillUnload has to run
        // first.
        if (battleController == null) {
            mBattleStartCourseModel = courseModel;
            hasBattleEndToPostComplete=false;

            if (battleDataLogger != null) {
                battleDataLogger.battleDidload();
            }

            battleController =new YSLNBattleController();
            // The no-arg constructor registers the controller on the event bus and setCourseModel
            // builds its rule engine; the constructor that takes a course would do neither.
            battleController.setCourseModel(courseModel);


            if (mRoomId > 0) {
                // Restarting the poll carries the last room state over while switching to the 5000
                // ms argument.
                startRoomStatusInterval(mRoomId, 5000);
            }

            enterPlayScene();
        }
    }

    @Override
    public void battleWillUnload() {
        LogHelper.i(TAG, "battleWillUnload : " + (battleController == null));
        if (battleController != null) {
            battleController.destroyBattle();
        }
        if (battleDataLogger != null) {
            battleDataLogger.battleWillUnload();
        }
        battleController = null;
    }

    @Override
    public void didUpdateImage(ProxyFrame proxyFrame, int currentTimeMS) {
        if (battleController != null) {
            battleController.danceShouldUpdateImage(proxyFrame, currentTimeMS);
        }
    }

    /******************** interface start *********************/

    //更多界面点击
    public void showMoreScene(FragmentActivity context, MoreDialog.MoreListener listener) {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.showMoreScene(context, listener);
    }

    public void hideMoreScene() {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.hideMoreScene();
    }
    /******************** interface end *********************/


    @Override
    public void onTimelineProcess(long currentTime, long totalTime) {
        if (battleController != null) {
            battleController.onTimelineProcess(currentTime, totalTime);
        }
    }

    @Override
    public void onTimelineComplete() {
        if (battleController != null) {
            battleController.onTimelineComplete();
        }
        LogHelper.i(TAG, "onTimelineComplete");

        // Timeline end always attempts the exit; exitBattle returns early if the battle has
        // already ended.
        exitBattle(true);
    }

    /**
     * 退出战斗结束游戏
     * @param isForced  是否是被迫退出的
     */
    private void exitBattle(boolean isForced) {
        if(hasBattleEndToPostComplete){
            return;
        }
        hasBattleEndToPostComplete=true;
        ExerciseDataModel statisticsModel = null;
        if (battleDataLogger != null) {
            battleDataLogger.calculateCourseCompleteTime();
            statisticsModel = battleDataLogger.model;
        }
        LogHelper.i(TAG, "exitBattle ");
        // Without statistics or a course the flag is still set, but neither the report nor the
        // teardown happens.
        if (statisticsModel != null&&mBattleStartCourseModel!=null) {
            //先进入报告界面 然后清理释放资源
            enterReportScene(statisticsModel);
            battleWillUnload();
        }

    }

    /**********http轮训数据回调 start*****************/
    //重新开启房间状态轮训
    private void startRoomStatusInterval(int roomId, long delayMs) {
        // Stopping first hands the old poll's current state to the new one, or -1 when no poll was
        // running, so a restart keeps track of the last state.
        int lastState = stopRoomStatusInterval();
        if (roomStatusInterval == null) {
            roomStatusInterval = new YSLNRoomStatusInterval(roomId, lastState);
            roomStatusInterval.setOnStateListener(onStateListener);
            roomStatusInterval.startStatusInterval( delayMs);
        }
    }

    private int stopRoomStatusInterval() {
        int lastState = -1;
        if (roomStatusInterval != null) {
            roomStatusInterval.stopHttpInterval();
            lastState = roomStatusInterval.getCurState();
            // The listener is cleared before the reference is dropped, so the stopped poll keeps
            // no link back to this controller.
            roomStatusInterval.setOnStateListener(null);
            roomStatusInterval = null;
        }
        return lastState;
    }

    private YSLNBaseStatusInterval.onStateListener onStateListener = new YSLNBaseStatusInterval.onStateListener() {
        @Override
        public void onReceiveRoomState(RoomModel roomModel, int gameChangeTo, int failedAction) {
            if (roomModel == null) {
                return;
            }

            // Player room states are refreshed only from a non-empty user list.
            if (roomModel.userList != null && !roomModel.userList.isEmpty()) {
                YSLNPlayerManager.getInstance().saveAndUpdatePlayerRoomState(roomModel.userList);
            }

            LogHelper.i("YSLNBaseStatusInterval", "onReceiveRoomState gameChangeTo : " + gameChangeTo);

            //收到游戏开始
            if (gameChangeTo == 1) {
                // Only non-owners get the start event. It is sticky, so a subscriber that
                // registers later still receives it, and it carries the room's course when one is
                // present.
                if(!mIsRoomOwner){
                    EventBusEvents.YSLNGameStart gameStart=new EventBusEvents.YSLNGameStart();
                    if(roomModel.course!=null){
                        gameStart.courseModel=roomModel.course;
                    }
                    EventBusManager.postSticky(gameStart);
                }
                // The game id is recorded for both owner and players, because the report scene
                // needs it.
                mGameId=roomModel.gameId;
            } else if (gameChangeTo == 2) {
                //收到游戏结束
                LogHelper.i(TAG,"send YSLNGameFinish battleController == null : " + (battleController == null)+" action : "+failedAction);
                // A failedAction of 7 suppresses both the finish event and the exit.
                if(failedAction != 7){
                    EventBusManager.postSticky(new EventBusEvents.YSLNGameFinish());
                }

                if (battleController != null) {
                    //游戏状态在结束中，不能批量退出
                    if(failedAction != 7){
                        exitBattle(true);
                    }
                }
            }

        }

        @Override
        public void onReceiveCourseIdChanged(CourseModel course){
            // The course change is posted as a plain event, not a sticky one.
            EventBusEvents.YSLNCourseChanged change=new EventBusEvents.YSLNCourseChanged();
            change.courseModel=course;
            EventBusManager.post(change);
        }

        @Override
        public void onReceiveRoomError(String errCode, String errMsg) {
            // Every error code is stored for getErrorCode, but only the three listed codes are
            // broadcast.
            sendErrorCode = errCode;
            if ("A1201".equals(sendErrorCode)||"A1211".equals(sendErrorCode)
                    ||"A1214".equals(sendErrorCode)) {
                EventBusEvents.YSLNRecieveErrCode posterrCode=new EventBusEvents.YSLNRecieveErrCode();
                posterrCode.errCode=sendErrorCode;
                EventBusManager.post(posterrCode);
            }
        }
    };

    /**********http轮训数据回调 end*****************/

    /**************** 界面开始 ***********************/
    public String getErrorCode() {
        return sendErrorCode;
    }

    /**
     * Must be called before roomDidLoad or battleDidLoad, or no polling starts.
     */
    public void setRoomId(int roomId) {
        this.mRoomId = roomId;
    }

    //进入首页界面
    public void enterHomeScene(Activity context) {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.enterHomeScene(context);
        // Navigation happens first, because processWillUnload nulls the container and ends the
        // process.
        processWillUnload();
    }


    //进入房间界面 准备开始PK
    public void enterRoomScene(Context activity,boolean isPlayerExitPlayScene) {
        if (mCourseUIContainer == null) {
            return;
        }
        LogHelper.i(TAG, "enterRoomScene isPlayerExitPlayScene : " + isPlayerExitPlayScene);

        // When the player leaves the play scene, the battle is torn down without a report.
        if(isPlayerExitPlayScene){
            battleWillUnload();
        }
        // Unloading then loading forces a real re-entry, since the mIsInRoom guard would otherwise
        // make roomDidLoad do nothing; the reload resets the logger and restarts polling with the
        // room argument.
        roomWillUnload();
        roomDidLoad();
        mCourseUIContainer.enterRoomScene(activity);
    }



    /**
     * 进入结果界面
     */
    private void enterReportScene(ExerciseDataModel exerciseDataModel) {
        if (mCourseUIContainer == null || mBattleStartCourseModel==null) {
            return;
        }
        // Uses the application instance as context, so no activity is needed for the report.
        mCourseUIContainer.enterCourseReportScene(BizApplication.getInstance(), mBattleStartCourseModel.courseId, mGameId, exerciseDataModel);
    }


    /**
     * 进入PK界面
     */
    private void enterPlayScene() {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.enterCourseMainScene(BizApplication.getInstance());
    }



    /**************** 界面结束 ***********************/

}
