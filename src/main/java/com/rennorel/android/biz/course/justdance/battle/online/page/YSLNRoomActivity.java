/*
 * Runs the waiting room of an online PK match. It shows the pin code and the players. The owner
 * can pick a dance, kick players and start; other players can toggle ready; everyone can chat,
 * invite and exit. Every room request goes through RoomListener, which hands a valid room reply to
 * YSLNCourseService.setUpdateHttpStatus with the request's action before the caller's onRoom hook
 * runs. Player lists, course changes, game start and error codes arrive as EventBus events, and
 * their handlers refresh the views and buttons. The isRequesting flags drop repeat taps while a
 * request is in flight, and isBattleStarted makes entering the dance happen exactly once.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.online.contants.YSLNHttpContants;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNCourseListModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNAction;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNCourseState;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.biz.course.justdance.battle.online.view.ShareWxFriendDialog;
import com.rennorel.android.biz.course.justdance.battle.online.view.YSLNChatView;
import com.rennorel.android.biz.course.justdance.battle.online.view.YSLNReplaceDanceFragment;
import com.rennorel.android.biz.course.justdance.battle.online.view.YSLNRoomPlayersView;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.share.ShareManager;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 连线PK的房间：房主选舞、开始游戏、踢人；玩家准备；所有人聊天、邀请好友、退出房间。
 * 玩家与房间状态来自房间轮询（YSLNPlayerRoomStatus / YSLNCourseChanged / YSLNGameStart / YSLNRecieveErrCode）。
 */
public class YSLNRoomActivity extends BaseActivity {

    private static final String TAG = YSLNRoomActivity.class.getSimpleName();

    private TextView tvPinCode;
    private TextView tvReady;
    private TextView tvStart;
    private YSLNRoomPlayersView vPlayers;
    private YSLNChatView vChat;
    /**
     * Stays null until the PK course list request has finished, so every handler that touches it
     * checks it (and its view) first.
     */
    private YSLNReplaceDanceFragment mReplaceDanceFragment;

    /**
     * 房间当前的舞蹈，随换舞和轮询更新；开始游戏时用它
     */
    private CourseModel mCurrentCourse;
    /**
     * Each isRequesting flag is set just before its request is sent and cleared in that request's
     * callbacks, so taps in between are ignored. isRequestingExit is not cleared after a
     * successful exit because the page then finishes.
     */
    private boolean isRequestingReady = false;
    private boolean isRequestingStart = false;
    private boolean isRequestingExit = false;
    /**
     * Set once in enterBattle and never cleared, so the owner's start reply and a later
     * YSLNGameStart event cannot both launch the dance.
     */
    private boolean isBattleStarted = false;

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysln_room;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 视图建好后再注册，粘性的玩家状态/游戏开始事件到达时视图已可用
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Read from the service before the course list loads, so invite and start still have the
        // room's course if the list request fails.
        mCurrentCourse = YSLNCourseService.getInstance().currentCourse();

        tvPinCode = findViewById(R.id.tv_ysln_room_pin_code);
        tvReady = findViewById(R.id.tv_ysln_room_ready);
        tvStart = findViewById(R.id.tv_ysln_room_start);
        vPlayers = findViewById(R.id.v_ysln_room_players);
        vChat = findViewById(R.id.v_ysln_room_chat);
        ImageView ivBack = findViewById(R.id.iv_ysln_room_back);
        ImageView ivChat = findViewById(R.id.iv_ysln_room_chat);
        TextView tvInvite = findViewById(R.id.tv_ysln_room_invite);

        tvPinCode.setText(getString(R.string.ysln_room_pin_code, YSLNCourseService.getInstance().getRoomPinCode()));

        ivBack.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(ivBack.getId())) {
                return;
            }
            showExitAlert();
        });

        // The owner check is made here at tap time, so for a non-owner a kick tap sends nothing.
        vPlayers.setOnKickOutListener(userId -> {
            if (YSLNCourseService.getInstance().isRoomOwner()) {
                YSLNCourseService.getInstance().kickOutPlayer(userId);
            }
        });

        // The string array is copied into a new ArrayList, so the chat view receives a resizable
        // list rather than the fixed-size view from Arrays.asList.
        vChat.setChatContent(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.ysln_chat_phrases))));
        vChat.setSendMessageListener(message -> {
            // The chat panel closes before the request is sent, so it closes even when sending
            // fails.
            vChat.hide();
            sendMessage(message);
        });
        vChat.hide();
        ivChat.setOnClickListener(v -> {
            if (vChat.getVisibility() == View.VISIBLE) {
                vChat.hide();
            } else {
                vChat.show();
            }
        });

        tvInvite.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(tvInvite.getId())) {
                return;
            }
            ShareWxFriendDialog dialog = new ShareWxFriendDialog();
            dialog.setOnShareListener(this::inviteFriend);
            dialog.show(getSupportFragmentManager(), ShareWxFriendDialog.class.getSimpleName());
        });

        tvReady.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(tvReady.getId())) {
                return;
            }
            postReady();
        });
        tvStart.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(tvStart.getId())) {
                return;
            }
            startGame();
        });

        // 房主开始游戏，玩家准备
        boolean isOwner = YSLNCourseService.getInstance().isRoomOwner();
        // Visibility is decided once from ownership at creation; refreshButtons later only changes
        // the enabled state or the text of the visible button.
        tvStart.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        tvReady.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        // Uses whatever player state YSLNPlayerManager already holds; each later
        // YSLNPlayerRoomStatus event calls refreshButtons again.
        refreshButtons();
        loadPkCourseList();
    }

    /**
     * 拉取可PK的舞蹈，建换舞控件（只有房主能在列表里换舞）
     */
    private void loadPkCourseList() {
        // Every outcome ends in addReplaceDance: a refused, malformed or failed reply builds the
        // picker from an empty list, and the room's own course is then added.
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().getPkCourseList(params, new RequestListener<BaseModel<YSLNCourseListModel>>() {
            @Override
            public void onResponse(BaseModel<YSLNCourseListModel> model) {
                List<CourseModel> list = new ArrayList<>();
                // A null at any step (model, data or pkCourseList) falls through to the empty
                // list; the server hint is logged only when the model itself exists.
                if (!ObjectHelper.isIllegal(model) && !model.isIllegal() && !ObjectHelper.isIllegal(model.data)
                        && !ObjectHelper.isIllegal(model.data.pkCourseList)) {
                    list.addAll(model.data.pkCourseList);
                } else if (!ObjectHelper.isIllegal(model)) {
                    LogHelper.i(TAG, "getPkCourseList illegal : " + model.getHint());
                }
                addReplaceDance(list);
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "getPkCourseList onFailure : " + t.toString());
                addReplaceDance(new ArrayList<>());
            }
        });
    }

    /**
     * Builds the dance picker once per list reply, attaches it to fl_ysln_replace_dance, and
     * points it at the room's current course.
     */
    private void addReplaceDance(List<CourseModel> list) {
        // The list reply can arrive after the page has started closing, and no fragment is added
        // then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // 房间的舞蹈不在列表里时放到最前，换舞控件才能显示它
        if (mCurrentCourse != null && indexOf(list, mCurrentCourse.courseId) < 0) {
            // Example: list [A(id 5), B(id 7)] with room course id 9 becomes [course 9, A, B]; if
            // id 5 were the room course, the list would stay unchanged.
            list.add(0, mCurrentCourse);
        }
        mReplaceDanceFragment = YSLNReplaceDanceFragment.newInstance();
        mReplaceDanceFragment.setCourseModelList(list);
        mReplaceDanceFragment.setReplaceDanceListener(this::changeDance);
        PageManager.addFragment(mReplaceDanceFragment, getSupportFragmentManager(), R.id.fl_ysln_replace_dance);
        // Runs the pending add now, so the fragment is attached before changeCurrentDance below is
        // called on it.
        getSupportFragmentManager().executePendingTransactions();
        CourseModel serviceCourse = YSLNCourseService.getInstance().currentCourse();
        // mCurrentCourse can differ from the service's course if a change reply or a
        // YSLNCourseChanged event arrived while the list was loading; only then is the picker
        // moved to it explicitly.
        if (mCurrentCourse != null && (serviceCourse == null || serviceCourse.courseId != mCurrentCourse.courseId)) {
            mReplaceDanceFragment.changeCurrentDance(mCurrentCourse);
        }
    }

    /**
     * Matches on courseId and skips null entries; returns -1 when no entry matches, including for
     * an empty list.
     */
    private static int indexOf(List<CourseModel> list, int courseId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i).courseId == courseId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 房主换舞
     */
    private void changeDance(CourseModel courseModel) {
        // Non-owners and null selections send no request.
        if (!YSLNCourseService.getInstance().isRoomOwner() || courseModel == null) {
            return;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(YSLNHttpContants.ROOM_ID, String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        params.put(YSLNHttpContants.COURSE_ID, String.valueOf(courseModel.courseId));
        // Every room request in this page carries the send time in milliseconds as REQUEST_TS.
        params.put(YSLNHttpContants.REQUEST_TS, String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().changeDanceCourse(params, new RoomListener(YSLNAction.ACTION_CHANGE_COURSE) {
            @Override
            void onRoom(YSLNRoomCommonResponse data) {
                // RoomListener has already checked that data.room is not null; the reply's course
                // is preferred, and the chosen course is used only when the reply carries none.
                mCurrentCourse = data.room.course != null ? data.room.course : courseModel;
            }

            @Override
            void onRefused() {
                // 换舞没成功（如舞蹈未解锁），显示回房间当前的舞蹈
                if (mCurrentCourse != null && mReplaceDanceFragment != null && mReplaceDanceFragment.getView() != null) {
                    mReplaceDanceFragment.changeCurrentDance(mCurrentCourse);
                }
            }
        });
    }

    /**
     * 玩家准备 / 取消准备，同时带上自己的颜色
     */
    private void postReady() {
        if (isRequestingReady) {
            return;
        }
        isRequestingReady = true;
        // The request asks for the opposite of this user's current status: READY becomes
        // NOT_READY, and any other status, or a user not found in the player list, becomes READY.
        LoginModel me = findMe();
        boolean isReady = me != null && me.userRoomStatus == YSLNCourseState.Player.STATE_PLAYER_READY;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(YSLNHttpContants.ROOM_ID, String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        params.put(YSLNHttpContants.USER_STATUS, String.valueOf(isReady ? YSLNCourseState.Player.STATE_PLAYER_NOT_READY
                : YSLNCourseState.Player.STATE_PLAYER_READY));
        // The colour is sent without '#' (for example "#3366FF" is sent as "3366FF"), and is left
        // out when empty.
        String color = YSLNPlayerManager.getInstance().getMineColor();
        if (!TextUtils.isEmpty(color)) {
            params.put(YSLNHttpContants.PLAYER_COLOR, color.replace("#", ""));
        }
        params.put(YSLNHttpContants.REQUEST_TS, String.valueOf(System.currentTimeMillis()));
        // The button text is not changed from this reply; it changes when refreshButtons runs on
        // the next player status event.
        BizRequest.getInstance().userPostReady(params, new RoomListener(YSLNAction.ACTION_USER_READY) {
            @Override
            void onDone() {
                isRequestingReady = false;
            }
        });
    }

    /**
     * 房主开始游戏，成功后进入跳舞
     */
    private void startGame() {
        if (isRequestingStart || isBattleStarted) {
            return;
        }
        // Re-checks the conditions refreshButtons uses to enable the button: fewer than 2 players,
        // or not everyone ready, shows a toast and sends nothing.
        if (YSLNPlayerManager.getInstance().getRoomPlayerCount() < 2) {
            ToastManager.show(this, getString(R.string.ysln_room_need_players));
            return;
        }
        if (!YSLNPlayerManager.getInstance().isPlayerAllReady()) {
            ToastManager.show(this, getString(R.string.ysln_room_not_all_ready));
            return;
        }
        isRequestingStart = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(YSLNHttpContants.ROOM_ID, String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        // Without a known course, COURSE_ID is left out of the request.
        if (mCurrentCourse != null) {
            params.put(YSLNHttpContants.COURSE_ID, String.valueOf(mCurrentCourse.courseId));
        }
        params.put(YSLNHttpContants.REQUEST_TS, String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().startGame(params, new RoomListener(YSLNAction.ACTION_START_GAME) {
            @Override
            void onRoom(YSLNRoomCommonResponse data) {
                if (data.room.course != null) {
                    mCurrentCourse = data.room.course;
                }
                // enterBattle ignores a null course, so if neither the reply nor mCurrentCourse
                // has one, the owner stays in the room.
                enterBattle(mCurrentCourse);
            }

            @Override
            void onDone() {
                isRequestingStart = false;
            }
        });
    }

    /**
     * Called from both the owner's start reply and the YSLNGameStart event; the first call with a
     * non-null course starts the dance, and later calls return.
     */
    private void enterBattle(CourseModel courseModel) {
        if (isBattleStarted || courseModel == null) {
            return;
        }
        isBattleStarted = true;
        LogHelper.i(TAG, "startBattle courseId : " + courseModel.courseId);
        YSLNCourseService.getInstance().startBattle(this, courseModel);
    }

    /**
     * Empty messages are dropped. A refused reply shows the server hint as a toast, while a
     * network failure is only logged.
     */
    private void sendMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(YSLNHttpContants.ROOM_ID, String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        params.put(YSLNHttpContants.MESSAGE, message);
        params.put(YSLNHttpContants.REQUEST_TS, String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().sendPlayerMessage(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> model) {
                // The hint is shown only when a model exists and is marked illegal; a null model
                // is ignored.
                if (!ObjectHelper.isIllegal(model) && model.isIllegal()) {
                    ToastManager.show(YSLNRoomActivity.this, model.getHint());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "sendPlayerMessage onFailure : " + t.toString());
            }
        });
    }

    /**
     * 邀请微信好友：小程序卡片带上房间号
     */
    private void inviteFriend() {
        // The shared card carries the course image URL (empty when there is no course or image)
        // and a path of the form base?ROOM_PIN_CODE=pin, which holds the room's pin code.
        String pinCode = YSLNCourseService.getInstance().getRoomPinCode();
        String image = mCurrentCourse != null && mCurrentCourse.image != null ? mCurrentCourse.image.url : "";
        ShareManager.shareWXMini(this, image, getString(R.string.ysln_room_invite_title, pinCode),
                YSLNCourseService.WXMINI_INVITE_PLAYER_BASE_PATH + "?" + YSLNHttpContants.ROOM_PIN_CODE + "=" + pinCode);
    }

    private void showExitAlert() {
        // Only the positive button leads to exitRoom; cancel does nothing.
        AlertManager.show(getSupportFragmentManager(), getString(R.string.ysln_room_exit_confirm),
                getString(R.string.ysln_room_exit_cancel), getString(R.string.ysln_room_exit_ok), true,
                new AlertManager.AlertListener() {
                    @Override
                    public void onPositive() {
                        exitRoom();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * 离开房间（房主离开时房间关闭），回到连线首页
     */
    private void exitRoom() {
        if (isRequestingExit) {
            return;
        }
        isRequestingExit = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put(YSLNHttpContants.ROOM_ID, String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        params.put(YSLNHttpContants.REQUEST_TS, String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().exitRoom(params, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> model) {
                // Only a missing model or a network failure keeps the user in the room, and both
                // clear the flag so the user can retry.
                if (ObjectHelper.isIllegal(model)) {
                    isRequestingExit = false;
                    ToastManager.show(YSLNRoomActivity.this, getString(R.string.ysln_room_exit_failed));
                    return;
                }
                // 服务器已不认这个房间（如已关闭）时也一样离开
                if (model.isIllegal()) {
                    LogHelper.i(TAG, "exitRoom illegal : " + model.statusCode + " " + model.getHint());
                }
                // A refused reply is logged and then leaves the page just like a success.
                leaveBattle();
            }

            @Override
            public void onFailure(Throwable t) {
                isRequestingExit = false;
                LogHelper.i(TAG, "exitRoom onFailure : " + t.toString());
                ToastManager.show(YSLNRoomActivity.this, getString(R.string.ysln_room_exit_failed));
            }
        });
    }

    /**
     * Also reached from the error-code handler; after the first call finish() makes isFinishing
     * true, so exitOnlineBattle runs at most once per page.
     */
    private void leaveBattle() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        YSLNCourseService.getInstance().exitOnlineBattle(this);
        finish();
    }

    /**
     * Compares the logged-in user id, which is a String, with each player's numeric userId.
     * Players with userId of 0 or less are skipped. Returns null when the list is missing, the id
     * is empty, or no player matches.
     */
    private LoginModel findMe() {
        List<LoginModel> players = YSLNPlayerManager.getInstance().getPlayerRoomInfo();
        String myId = LoginController.getUserId();
        if (players == null || TextUtils.isEmpty(myId)) {
            return null;
        }
        for (LoginModel model : players) {
            if (model != null && model.userId > 0 && myId.equals(String.valueOf(model.userId))) {
                return model;
            }
        }
        return null;
    }

    /**
     * 房主：人数够且都准备好才能开始；玩家：按自己的状态显示准备 / 取消准备
     */
    private void refreshButtons() {
        // Ownership is re-read on every refresh, so the owner branch follows the service even
        // though button visibility was fixed in initView.
        if (YSLNCourseService.getInstance().isRoomOwner()) {
            boolean canStart = YSLNPlayerManager.getInstance().getRoomPlayerCount() >= 2
                    && YSLNPlayerManager.getInstance().isPlayerAllReady();
            tvStart.setEnabled(canStart);
            // A disabled start button is drawn at 40% opacity.
            tvStart.setAlpha(canStart ? 1f : 0.4f);
        } else {
            // A user missing from the player list is shown the plain "ready" label.
            LoginModel me = findMe();
            boolean isReady = me != null && me.userRoomStatus == YSLNCourseState.Player.STATE_PLAYER_READY;
            tvReady.setText(isReady ? R.string.ysln_room_cancel_ready : R.string.ysln_room_ready);
            tvReady.setSelected(isReady);
        }
    }

    /**
     * As a sticky subscriber, this handler receives on registration the last status posted before
     * the page registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.YSLNPlayerRoomStatus event) {
        // Skipped while finishing, and when the event has no players list.
        if (event.players == null || isFinishing()) {
            return;
        }
        vPlayers.setPlayerInfo(event.players);
        // A positive change shows the "player joined" toast, a negative change shows "player
        // left", and zero shows nothing.
        int countChange = YSLNPlayerManager.getInstance().getPlayerCountChange();
        if (countChange > 0) {
            ToastManager.show(this, getString(R.string.ysln_room_player_joined));
        } else if (countChange < 0) {
            ToastManager.show(this, getString(R.string.ysln_room_player_left));
        }
        refreshButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSLNCourseChanged event) {
        // A change without a course is ignored.
        if (event.courseModel == null) {
            return;
        }
        // mCurrentCourse is updated even before the picker exists, so addReplaceDance later uses
        // the newer course.
        mCurrentCourse = event.courseModel;
        if (mReplaceDanceFragment != null && mReplaceDanceFragment.isAdded() && mReplaceDanceFragment.getView() != null) {
            mReplaceDanceFragment.changeCurrentDance(event.courseModel);
        }
    }

    /**
     * 房主开始了游戏（玩家收到），一起进入跳舞
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.YSLNGameStart event) {
        // Removing the sticky event first stops a page that registers later from receiving this
        // start again.
        EventBusManager.removeSticky(event);
        // Falls back to the course this page already holds when the event carries none.
        enterBattle(event.courseModel != null ? event.courseModel : mCurrentCourse);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSLNRecieveErrCode event) {
        // Codes other than the three listed are only logged; for those three, the code is stored
        // in the service before leaving.
        LogHelper.i(TAG, "YSLNRecieveErrCode : " + event.errCode);
        // 房间关闭、被踢、错误的端请求：回到首页，首页按错误码提示
        if (YSLNCourseState.ErrorCode.A1201.equals(event.errCode) || YSLNCourseState.ErrorCode.A1211.equals(event.errCode)
                || YSLNCourseState.ErrorCode.A1214.equals(event.errCode)) {
            YSLNCourseService.getInstance().setCurrentErrorCode(event.errCode);
            leaveBattle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSLNFinishPage event) {
        // Closes only when the event names this class by its simple name.
        if (YSLNRoomActivity.class.getSimpleName().equals(event.pageName) && !isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: it closes an open chat panel, or otherwise asks for exit
        // confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (vChat.getVisibility() == View.VISIBLE) {
                vChat.hide();
            } else {
                showExitAlert();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    /**
     * 房间类请求的回复：成功时交给房间状态（按 action），失败时提示
     */
    private abstract class RoomListener implements RequestListener<BaseModel<YSLNRoomCommonResponse>> {
        /**
         * Passed to setUpdateHttpStatus with each valid reply and written to the failure log, so
         * the room state knows which request produced the data.
         */
        private final int mAction;

        RoomListener(int action) {
            mAction = action;
        }

        /**
         * The hooks do nothing by default. onDone runs first on every reply or failure; onRefused
         * runs on a server refusal or a network failure; onRoom runs only for a valid room reply,
         * after the service has been updated.
         */
        void onRoom(YSLNRoomCommonResponse data) {
        }

        void onDone() {
        }

        void onRefused() {
        }

        @Override
        public void onResponse(BaseModel<YSLNRoomCommonResponse> model) {
            // onDone runs before any check, so the request flags clear even for a null reply or a
            // destroyed page.
            onDone();
            // A null model or a destroyed page stops here with no toast and no onRefused.
            if (ObjectHelper.isIllegal(model) || isDestroyed()) {
                return;
            }
            if (model.isIllegal()) {
                ToastManager.show(YSLNRoomActivity.this, model.getHint());
                onRefused();
                return;
            }
            // A reply missing data, room or userList is dropped without updating state, so onRoom
            // can rely on data.room being non-null.
            if (ObjectHelper.isIllegal(model.data) || ObjectHelper.isIllegal(model.data.room)
                    || ObjectHelper.isIllegal(model.data.room.userList)) {
                return;
            }
            YSLNCourseService.getInstance().setUpdateHttpStatus(model.data, mAction);
            onRoom(model.data);
        }

        @Override
        public void onFailure(Throwable t) {
            // A failure clears the flag, restores the view through onRefused, logs the action, and
            // shows a generic toast.
            onDone();
            onRefused();
            LogHelper.i(TAG, "room action " + mAction + " onFailure : " + t.toString());
            ToastManager.show(YSLNRoomActivity.this, getString(R.string.ysln_room_request_failed));
        }
    }
}
