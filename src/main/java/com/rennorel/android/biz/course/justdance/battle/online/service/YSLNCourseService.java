/*
 * Singleton holding the current online room state (room id, pin code, local player's role, game
 * id, course) and forwarding lifecycle, timeline and frame calls to a YSLNProcessController.
 * enterOnlineBattle creates the controller if needed, fills the room state from the server
 * response, sets the local player's role and colour, then opens the room scene and hands the
 * response status to the room polling object. The forwarding methods do nothing while the
 * controller is null, which is the case before entry and after release.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.justdance.battle.online.controller.YSLNProcessController;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.List;
import java.util.Map;

/**
 * 对外服务
 */
public class YSLNCourseService implements IYSLNCourseService, ITimeline {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile YSLNCourseService instance;
    /**
     * -1 means no room; release restores it.
     */
    private int mRoomId = -1;
    /**
     * Local player's role: 1 is room owner, 2 is another player, and 0 means not yet known or
     * released.
     */
    private int mCharacter;
    private String mRoomPinCode = "";
    private int mGameId = -1;
    private boolean mIsJustDanceMirror = false;

    public static final String TAG = "YSLNCourseService";
    private CourseModel mCourseModel = null;
    private YSLNProcessController mProcessController;

    /**
     * Cleared on each enterOnlineBattle. It is separate from the controller's code that
     * getErrorCode returns.
     */
    private String curErrorCode = "";

    public static final String WXMINI_INVITE_PLAYER_BASE_PATH = "/template/luonan/pages/index/index";

    private YSLNCourseService() {
    }

    public static YSLNCourseService getInstance() {
        if (instance == null) {
            synchronized (YSLNCourseService.class) {
                if (instance == null) {
                    instance = new YSLNCourseService();
                }
            }
        }
        return instance;
    }

    @Override
    public void enterOnlineBattle(Context context, YSLNRoomCommonResponse data, int character, String pinCode, int status) {
        curErrorCode = "";
        if (mProcessController == null) {
            mProcessController = new YSLNProcessController();
        }
        // A fast repeat tap still creates the controller and clears the error code, but enters
        // nothing.
        if (DisplayUtils.isFastDoubleClick()) {
            return;
        }
        dealEnterBattle(context, data,  pinCode, status);
    }

    @Override
    public void exitOnlineBattle(Activity activity) {
        if (mProcessController != null) {
            mProcessController.enterHomeScene(activity);
        }
        // release runs even without a controller, so leaving always clears the room state and the
        // main-process flag.
        release();
    }

    @Override
    public void startBattle(Context context, CourseModel courseModel) {
        if (mProcessController != null) {
            mProcessController.battleDidLoad(courseModel);
        }

        // The calorie state is reset on every battle start, even when no controller exists.
        KcalCalculateManager.getInstance().reset();
        KcalCalculateManager.getInstance().setStaticMotion(false);
    }

    @Override
    public void pausePlay(FragmentActivity activity, MoreDialog.MoreListener listener) {
        if (mProcessController != null) {
            mProcessController.showMoreScene(activity, listener);
        }
    }

    @Override
    public void resumePlay() {
        if (mProcessController != null) {
            mProcessController.hideMoreScene();
        }
    }

    @Override
    public void exitCourse() {

    }

    @Override
    public void didUpdateImage(ProxyFrame proxyFrame, int inputSize) {
        if (mProcessController != null) {
            mProcessController.didUpdateImage(proxyFrame, inputSize);
        }
    }

    @Override
    public void onTimelineProcess(long current, long duration) {
        if (mProcessController != null) {
            mProcessController.onTimelineProcess(current, duration);
        }
    }

    @Override
    public void onTimelineComplete() {
        if (mProcessController != null) {
            mProcessController.onTimelineComplete();
        }
        LogHelper.i(TAG, "onTimelineComplete");
    }

    public int getCharacter() {
        return mCharacter;
    }

    public boolean isRoomOwner() {
        return this.mCharacter == 1;
    }

    public void setGameId(int id) {
        this.mGameId = id;
    }

    public int getGameId() {
        // The controller's game id takes precedence; the value from setGameId is used only while
        // there is no controller.
        if (mProcessController != null) {
            return mProcessController.mGameId;
        }
        return this.mGameId;
    }

    public CourseModel currentCourse() {
        // Prefers the course fixed at battle start, then the course from the last room response.
        // release does not clear the latter.
        if (mProcessController != null && mProcessController.mBattleStartCourseModel != null) {
            return mProcessController.mBattleStartCourseModel;
        }
        return this.mCourseModel;
    }

    public int getRoomId() {
        return mRoomId;
    }

    public String getRoomPinCode() {
        return mRoomPinCode;
    }

    public void kickOutPlayer(int userId) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("roomId", String.valueOf(mRoomId));
        params.put("userId", String.valueOf(userId));
        // Uses the room id stored on entry, so it sends -1 if no room was entered.
        params.put("requestTS", String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().kickOutPlayer(params, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> response) {
                LogHelper.i(TAG, "kickOutPlayer onResponse");
                // A null response, or one whose room or user list is missing, does nothing. A
                // rejected response shows the server hint as a toast, and a failure is only
                // logged.
                if (ObjectHelper.isIllegal(response)) {
                    return;
                }
                if (!response.isIllegal()) {
                    if (!ObjectHelper.isIllegal(response.data) && !ObjectHelper.isIllegal(response.data.room) && !ObjectHelper.isIllegal(response.data.room.userList)) {
                        if (mProcessController != null && mProcessController.roomStatusInterval != null) {
                            // The updated room is passed to the room polling object with the fixed
                            // status 6.
                            mProcessController.roomStatusInterval.onReceiveHttpStatus(response.data, 6);
                        }
                    }
                } else {
                    ToastManager.show(BizApplication.getInstance(), response.getHint());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.i(TAG, "kickOutPlayer onFailure : " + throwable.toString());
            }
        });
    }

    public void setUpdateHttpStatus(YSLNRoomCommonResponse data, int status) {
        if (mProcessController != null && mProcessController.roomStatusInterval != null) {
            mProcessController.roomStatusInterval.onReceiveHttpStatus(data, status);
        }
    }

    public void enterRoomScene(Context context, boolean canCancel) {
        if (mProcessController != null) {
            mProcessController.enterRoomScene(context, canCancel);
        }
        // The main-process flag is set even when there is no controller.
        BizCache.getInstance().setMainProcessRunning(true);
    }

    /**
     * Matches users by the MD5 of their id strings, so the decimal id text must equal the
     * logged-in id. Users without a colour are skipped, and the last match wins.
     */
    private void setMineColor(List<LoginModel> userList) {
        if (userList == null || userList.isEmpty()) {
            return;
        }
        String userId = LoginController.getUserId();
        String md5UserId = MD5Utils.getMd5Value(userId);
        for (LoginModel temp : userList) {
            if (temp != null && !TextUtils.isEmpty(temp.userColor)) {
                if (MD5Utils.getMd5Value(String.valueOf(temp.userId)).equals(md5UserId)) {
                    YSLNPlayerManager.getInstance().setMineColor(temp.userColor);
                }
            }
        }
    }

    public String getErrorCode() {
        if (mProcessController != null) {
            return mProcessController.getErrorCode();
        }
        return "";
    }

    public void setIsDanceMirror(boolean isDanceMirror) {
        this.mIsJustDanceMirror = isDanceMirror;
    }

    public boolean isDanceMirror() {
        return this.mIsJustDanceMirror;
    }

    /**
     * Restores the "no room" values and drops the controller, so the forwarding calls become
     * no-ops until the next entry. mCourseModel and curErrorCode are kept.
     */
    public void release() {
        this.mRoomId = -1;
        this.mCharacter = 0;
        this.mRoomPinCode = "";
        this.mGameId = -1;
        this.mIsJustDanceMirror = false;

        if (mProcessController != null) {
            mProcessController = null;
        }
        BizCache.getInstance().setMainProcessRunning(false);
    }

    public String getCurrentErrorCode() {
        return this.curErrorCode;
    }

    public void setCurrentErrorCode(String code) {
        curErrorCode = code;
    }

    /**
     * Needs a non-null list. If the local user is absent, mCharacter keeps its previous value.
     */
    public void setIsRoomOwner(List<LoginModel> userList) {
        for (LoginModel model : userList) {
            if (model != null) {
                if (MD5Utils.getMd5Value(String.valueOf(model.userId)).equals(MD5Utils.getMd5Value(LoginController.getUserId()))) {
                    // A matching entry with roomOwner true gives 1; with false it gives 2.
                    mCharacter = model.roomOwner ? 1 : 2;
                }
            }
        }
    }

    private void dealEnterBattle(Context context, YSLNRoomCommonResponse battleData, String pinCode, int status) {
        // The response must carry a room; its fields are read without null checks.
        this.mRoomId = battleData.room.roomId;
        // A non-empty pin code from the caller wins; otherwise the room's own pin code is used.
        this.mRoomPinCode = TextUtils.isEmpty(pinCode) ? battleData.room.roomPinCode : pinCode;
        // The role must be set before the branch below. If the local user is missing and no
        // earlier role exists, mCharacter stays 0 and processDidLoad is skipped.
        setIsRoomOwner(battleData.room.userList);
        this.mCourseModel = battleData.room.course;
        setMineColor(battleData.room.userList);
        setPlayerAndReadyCount(battleData.room.userList);
        if (mProcessController != null) {
            mProcessController.setRoomId(battleData.room.roomId);
            // 1 = room owner, 2 = other player
            if (mCharacter == 1) {
                mProcessController.processDidLoad(true);
            } else if (mCharacter == 2) {
                mProcessController.processDidLoad(false);
            }
        }
        // The entry status is forwarded last, after the room state and role are set. It reaches
        // the controller only if the controller's polling object exists.
        enterRoomScene(context, false);
        setUpdateHttpStatus(battleData, status);
    }

    /**
     * Both counts come from the same list; a null or empty list leaves the player manager's
     * earlier counts unchanged.
     */
    private void setPlayerAndReadyCount(List<LoginModel> userList) {
        if (userList == null || userList.isEmpty()) {
            return;
        }
        YSLNPlayerManager.getInstance().setRoomPlayerCount(userList);
        YSLNPlayerManager.getInstance().setPlayerReadyCount(userList);
    }
}
