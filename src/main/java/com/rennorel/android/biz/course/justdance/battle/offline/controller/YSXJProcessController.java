/*
 * Drives the offline battle flow: enterPage switches scenes and opens or closes the room, and
 * while it is open the room owns a WebSocket connection and a polling server-state requester.
 * Server states 2000 and 3000 create the battle and fetch its course model with bounded retries;
 * other states show the report page and tear the battle down. Timeline positions from the socket
 * seed a 10 ms local timer whose ticks run on the main looper and feed the battle controller.
 * Skeleton and score events from the event bus are forwarded to the socket, and status changes are
 * posted as sticky events. processDidLoad must run before enterPage does anything.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.controller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.justdance.battle.offline.model.WSDanceScoreModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.WSTimelineModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.http.YSXJRequest;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWebSocketManager;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseSceneController;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseStateInfo;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateRequest;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSXJProcessController implements IYSXJProcessController, ITimeline {
    static final String TAG = "YSXJProcessController";

    /**
     * These flags make roomDidLoad/roomWillUnload and scanDidLoad/scanWillUnload idempotent: a
     * repeated call with the flag already in that state returns early.
     */
    private boolean mIsInRoom = false;
    private boolean mIsInScan = false;
    private int mCurPage; // 当前页面

    private String mWSUrl;

    private int reqCourseModelCount = 0;
    private YSXJWebSocketManager mWebSocketManager;

    /**
     * Non-null only between processDidLoad and processWillUnload; it also marks that this object
     * is registered on the event bus, and enterPage and the scene methods do nothing while it is
     * null.
     */
    public YSXJCourseSceneController mCourseUIContainer;
    /**
     * Non-null exactly while a battle is active; isInBattleStatus, frame delivery and the
     * course-model retry loop all depend on it.
     */
    YSXJBattleController battleController;

    private YSXJServerStateRequest mServerStateManeger;

    @Override
    public void processDidLoad() {
        LogHelper.i(TAG, "processDidLoad");

        // Registration happens only when the container is created, so a second processDidLoad does
        // not register twice.
        if (mCourseUIContainer == null) {
            EventBusManager.register(this);
            mCourseUIContainer = new YSXJCourseSceneController();
        }
    }

    @Override
    public void processWillUnload() {
        LogHelper.i(TAG, "processWillUnload");

        // Unregisters only if processDidLoad had registered, mirroring the check there.
        if (mCourseUIContainer != null) {
            EventBusManager.unregister(this);
        }

        // If the room is open this stops its timers, socket, state polling and battle; both calls
        // return early when their stage is not loaded.
        roomWillUnload();
        scanWillUnload();
        mCourseUIContainer = null;
        mCurPage = -1;
    }

    public void setWebSocketUrl(String url) {
        mWSUrl = url;
    }

    @Override
    public void roomDidLoad() {
        LogHelper.i(TAG, "roomDidLoad mIsInRoom : " + mIsInRoom);

        if (mIsInRoom) {
            return;
        }
        mIsInRoom = true;

        LogHelper.i(TAG, "roomDidLoad");
        // Connects only if setWebSocketUrl supplied a non-empty URL; the state manager is started
        // either way.
        startWebSocketWithUrl(mWSUrl);
        startBattleStateManager();
    }

    @Override
    public void roomWillUnload() {
        LogHelper.i(TAG, "roomWillUnload mIsInRoom : " + mIsInRoom);

        if (!mIsInRoom) {
            return;
        }
        mIsInRoom = false;
        // Timers are stopped before the socket because stopTimelineTimer goes through
        // mWebSocketManager and would be skipped once stopWebSocket has nulled it.
        stopTimerToAdjustTimeLine();
        stopTimelineTimer();
        stopWebSocket();
        stopServerStateManager();
        // Leaving the room always ends any running battle.
        battleWillUnload();
    }

    @Override
    public void scanDidLoad() {
        if (mIsInScan) {
            return;
        }
        mIsInScan = true;
    }

    @Override
    public void scanWillUnload() {
        if (!mIsInScan) {
            return;
        }
        mIsInScan = false;
    }

    @Override
    public void battleDidLoad() {
        LogHelper.i(TAG, "battleDidLoad : " + (battleController == null));
        // A repeat call while a battle exists keeps the current controller and does not refetch
        // the model; the retry counter is reset only for a new battle.
        if (battleController == null) {
            reqCourseModelCount = 0;
            battleController = new YSXJBattleController();
            getCourseModel();
        }
    }

    @Override
    public void battleWillUnload() {
        LogHelper.i(TAG, "battleWillUnload : " + (battleController == null));

        if (battleController != null) {
            battleController.destroyBattle();
        }
        battleController = null;
    }

    @Override
    public void didUpdateImage(ProxyFrame frame, int connectStatus) {
        if (battleController != null) {
            battleController.danceShouldUpdateImage(frame, connectStatus);
        }
    }

    /**
     * Status 3000 posts its status and, in timeline mode 1, starts asking the socket for the
     * timeline every 1000 ms. Any other status stops both the socket timeline request and the
     * local adjust timer, posting a status event only for 2000.
     */
    public void battleChangeToStatus(int status) {
        if (status == 3000) {
            sendStatusInfo(3000);
            if (mTimeLineMode == 1) {//远程
                startTimelineTimer(1000);
            }
        } else {
            if (status == 2000) {
                sendStatusInfo(2000);
            }
            stopTimelineTimer();
            stopTimerToAdjustTimeLine();
        }
    }

    private void startTimelineTimer(long interval) {
        if (mWebSocketManager != null) {
            mWebSocketManager.startReqTimeLineTimer(interval);
        }
    }

    private void stopTimelineTimer() {
        if (mWebSocketManager != null) {
            mWebSocketManager.stopTimeLineTimer();
        }
    }

    public boolean isInBattleStatus() {
        return battleController != null;
    }

    @Override
    public void onTimelineProcess(long current, long total) {
        LogHelper.i(TAG, "onTimelineProcess current : " + current + " total : " + total);

        // Positions of zero or less are ignored. For current = 12000 received at wall time T,
        // startTimeMs becomes T - 12000, so a tick at T + 10 computes curTimeMs = 10 + 12000 =
        // 12010.
        if (current > 0) {
            // Must come before startTimeMs is assigned here, because creating the timer overwrites
            // startTimeMs with the current time; on later calls the timer already exists and only
            // the offset is re-based.
            startTimerToAdjustTimeLine();
            startTimeMs = System.currentTimeMillis() - current;
            curTimeMs = current;
            totalMs = total;
            // When the adjust timer was just created it stopped the socket timeline request, so
            // remote mode restarts it at the slower 5000 ms interval once a position is known.
            if (mTimeLineMode == 1) {//远程
                startTimelineTimer(5000);
            }
        }
    }

    @Override
    public void onTimelineComplete() {
        // Completion goes straight to the battle controller; the local adjust timer keeps running
        // until a status change or room teardown stops it.
        if (battleController != null) {
            battleController.onTimelineComplete();
        }
    }

    public void showMoreScene(AppCompatActivity activity, MoreDialog.MoreListener clickListener) {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.showMoreScene(activity, clickListener);
    }

    public void hideMoreScene() {
        if (mCourseUIContainer == null) {
            return;
        }
        mCourseUIContainer.hideMoreScene();
    }

    /**
     * Type 0 enables scan and closes the room; types 1 and -1 close both scan and room; every
     * other type, including values with no scene below, opens the room. Room calls are idempotent,
     * so moving between types 2 to 5 keeps the same socket.
     */
    public void enterPage(int type) {
        LogHelper.i(TAG, "enterPage TYPE : " + type + " mCourseUIContainer == null : " + (mCourseUIContainer == null));
        if (mCourseUIContainer == null) {
            return;
        }
        mCurPage = type;
        if (type == 0) {
            scanDidLoad();
        } else {
            scanWillUnload();
        }

        if (type != 0
                && type != 1 && type != -1) {
            roomDidLoad();
        } else {
            roomWillUnload();
        }
        // Types outside 0..5 switch no scene, though they have already changed scan and room state
        // above.
        switch (type) {
            case 0:
                mCourseUIContainer.enterGuideScene(BizApplication.getInstance());
                break;
            case 1:
                mCourseUIContainer.enterScanScene(BizApplication.getInstance());
                break;
            case 2:
                mCourseUIContainer.enterRoomScene(BizApplication.getInstance());
                break;
            case 3:
                mCourseUIContainer.enterPuttingPatternScene(BizApplication.getInstance());
                break;
            case 4:
                mCourseUIContainer.enterCourseMainScene(BizApplication.getInstance());
                break;
            case 5:
                mCourseUIContainer.enterCourseReportScene(BizApplication.getInstance());
                break;
        }
    }

    /**
     * Retries itself on failure or when the envelope or its data is illegal. The counter check
     * admits counts 0 through 6, so one battle makes at most seven requests; the loop also stops
     * once battleController has been cleared.
     */
    private void getCourseModel() {
        LogHelper.i(TAG, "getCourseModel");
        if (reqCourseModelCount <= 6 && battleController != null) {
            reqCourseModelCount++;

            // The request is sent with an empty parameter map.
            YSXJRequest.getInstance().getCourseModel(new HashMap<>(), new RequestListener<YSXJWSBaseModel<CourseModel>>() {
                @Override
                public void onResponse(YSXJWSBaseModel<CourseModel> model) {
                    if (ObjectHelper.isIllegal(model) || ObjectHelper.isIllegal(model.data)) {
                        LogHelper.i(TAG, "getCourseModel onResponse ObjectHelper.isIllegal(model) 或 ObjectHelper.isIllegal(model.data) ");
                        getCourseModel();
                    } else {
                        LogHelper.i(TAG, "getCourseModel onResponse 成功");
                        // the battle may have been unloaded while the request was running
                        if (battleController != null) {
                            battleController.setCourseModel(model.data);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    LogHelper.i(TAG, "getCourseModel onFailure : " + e.toString());
                    getCourseModel();
                }
            });
        }
    }

    /**
     * Returns without connecting on an empty URL, and an existing manager is kept rather than
     * replaced, so repeated room loads do not open a second connection.
     */
    private void startWebSocketWithUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            LogHelper.i(TAG, "startWebSocketWithUrl isEmpty");
            return;
        }

        if (mWebSocketManager == null) {
            LogHelper.i(TAG, "startWebSocketWithUrl url : " + url);
            mWebSocketManager = new YSXJWebSocketManager();
            mWebSocketManager.setWebSocketListener(webSocketListener);
            mWebSocketManager.connect(mWSUrl);
        }
    }

    private void stopWebSocket() {
        if (mWebSocketManager != null) {
            LogHelper.i(TAG, "stopWebSocket");
            // The listener is detached after closing, so this controller's callbacks are no longer
            // attached to the discarded manager.
            mWebSocketManager.close();
            mWebSocketManager.setWebSocketListener(null);
            mWebSocketManager = null;
        }
    }

    /**
     * Callbacks from the socket manager log the calling thread name; onFailed and onClosed both
     * fall back to page 0, which closes the room.
     */
    private YSXJWebSocketManager.WebSocketListener webSocketListener = new YSXJWebSocketManager.WebSocketListener() {
        @Override
        public void onConnected() {
            LogHelper.i(TAG, "YSXJWebSocketManager onConnected ： " + Thread.currentThread().getName());
            // Posts status 90001 to sticky subscribers and records the same value as the shared
            // socket state.
            sendStatusInfo(90001);
            YSXJServerStateManager.getInstance().setWebSocketState(90001);
        }

        @Override
        public void onReceiveData(String data, int type) {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // Type 4 carries a timeline correction parsed into current and total; type 5 is handed
            // raw to the state requester; other types and timeline payloads that parse to null are
            // dropped.
            switch (type) {
                case 4://修正时间轴
                    WSTimelineModel model = GsonManager.fromJson(data, WSTimelineModel.class);
                    if (model != null) {
                        onTimelineProcess(model.current, model.total);
                    }
                    break;
                case 5:
                    if (mServerStateManeger != null) {
                        mServerStateManeger.onReceiveWSStatus(data);
                    }
                    break;
            }
        }

        @Override
        public void onFailed() {
            LogHelper.i(TAG, "YSXJWebSocketManager onFailed ： " + Thread.currentThread().getName());
            YSXJServerStateManager.getInstance().setWebSocketState(90002);
            // enterPage(0) runs roomWillUnload, which stops timers, the socket, state polling and
            // the battle before status 1000 is posted.
            enterPage(0);
            sendStatusInfo(1000);
        }

        @Override
        public void onClosed() {
            LogHelper.i(TAG, "YSXJWebSocketManager onClosed ： " + Thread.currentThread().getName());
            YSXJServerStateManager.getInstance().setWebSocketState(90002);
            enterPage(0);
            sendStatusInfo(1000);
        }
    };

    /**
     * Returns 90000 when no socket manager exists, otherwise the manager's own status.
     */
    public int getWebSocketStatus() {
        if (mWebSocketManager == null) {
            return 90000;
        }
        return mWebSocketManager.getWebSocketStatus();
    }

    /**
     * Created once per room; stopServerStateManager stops its polling and detaches the listener
     * before dropping it.
     */
    private void startBattleStateManager() {
        if (mServerStateManeger == null) {
            LogHelper.i(TAG, "startBattleStateManager");
            mServerStateManeger = new YSXJServerStateRequest();

            mServerStateManeger.setOnServerStateListener(serverStateListener);
            mServerStateManeger.startStatusInterval();
        }
    }

    private void stopServerStateManager() {
        if (mServerStateManeger != null) {
            LogHelper.i(TAG, "stopServerStateManager");
            mServerStateManeger.stopHttpInterval();
            mServerStateManeger.setOnServerStateListener(null);
            mServerStateManeger = null;
        }
    }

    private YSXJServerStateRequest.onServerStateListener serverStateListener = new YSXJServerStateRequest.onServerStateListener() {

        @Override
        public void onReceiveState(int state) {
            LogHelper.i(TAG, "serverStateListener state : " + state);
            YSXJServerStateManager.getInstance().setCurBattleState(state);

            // States 2000 and 3000 create the battle if none exists, then apply the status.
            if (state == 2000 || state == 3000) {
                battleDidLoad();
                battleChangeToStatus(state);
            } else {
                // Checked before battleWillUnload clears battleController, so the report page
                // (type 5) is shown only when a battle was running; enterPage(5) leaves an already
                // open room as it is.
                if (isInBattleStatus()) {
                    enterPage(5);
                }
                // For states other than 2000 and 3000 this stops both timeline timers without
                // posting a status.
                battleChangeToStatus(state);
                battleWillUnload();
            }
        }
    };

    /**
     * Moves adjust-timer ticks off the Timer thread, so curTimeMs and battleController are used on
     * the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private Timer mTimerAdjust;
    private TimerTask mTimerTaskAdjust;
    /**
     * Read once when this controller is built; mode 1 means the timeline is also requested from
     * the server over the socket.
     */
    private int mTimeLineMode = RobustParser.getInstance().getXJJustDanceTimelineMode();
    /**
     * startTimeMs is the wall-clock time at which the timeline stood at zero; curTimeMs is the
     * derived position and totalMs the length, all in milliseconds.
     */
    long startTimeMs;
    long curTimeMs;
    long totalMs;

    /**
     * Creates the timer only when none is running, so later corrections re-base startTimeMs
     * without restarting it. Ticks fire every 10 ms, the first without delay.
     */
    private void startTimerToAdjustTimeLine() {
        if (mTimerAdjust == null) {
            stopTimelineTimer();
            startTimeMs = System.currentTimeMillis();
            mTimerAdjust = new Timer();

            mTimerTaskAdjust = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        curTimeMs = System.currentTimeMillis() - startTimeMs;
                        LogHelper.i(TAG, "startTimerToAdjustTimeLine curTimeMs : " + curTimeMs + " startTimeMs : " + startTimeMs);
                        if (battleController != null) {
                            battleController.onTimelineProcess(curTimeMs, totalMs);
                        }
                    });
                }
            };
            mTimerAdjust.schedule(mTimerTaskAdjust, 0, 10);
        }
    }

    /**
     * Cancels and clears both timer and task, and does nothing when they are already null, so
     * several teardown paths can call it.
     */
    private void stopTimerToAdjustTimeLine() {
        if (mTimerAdjust != null) {
            mTimerAdjust.cancel();
            mTimerAdjust.purge();
            mTimerAdjust = null;
        }
        if (mTimerTaskAdjust != null) {
            mTimerTaskAdjust.cancel();
            mTimerTaskAdjust = null;
        }
    }

    /**
     * Event handlers run on the main thread; skeleton and score events reach the socket only while
     * a room connection exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        sendSkeleton(event.model);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJDanceScoreEvent event) {
        sendGroove(event.scoreModel);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MainActivity.KeyCodeEvent event) {
        // Only the home key type closes the room; other key events are ignored.
        if ("home".equals(event.type)) {
            LogHelper.i(TAG, "KeyCodeEvent " + event.type);
            roomWillUnload();
        }
    }

    private void sendSkeleton(OriginalSkeletonModel skeleton) {
        if (mWebSocketManager != null) {
            mWebSocketManager.sendSkeleton(skeleton);
        }
    }

    private void sendGroove(WSDanceScoreModel grooveModel) {
        if (mWebSocketManager != null) {
            mWebSocketManager.sendGroove(grooveModel);
        }
    }

    /**
     * Posted as sticky so a subscriber that registers later still receives the most recent status.
     */
    private void sendStatusInfo(int status) {
        EventBusEvents.YSXJCourseStateInfoEvent event = new EventBusEvents.YSXJCourseStateInfoEvent();
        event.info = new YSXJCourseStateInfo(status);
        EventBusManager.postSticky(event);
    }

    /**
     * Returns null for an empty host; otherwise the WebSocket push URL with the login token as a
     * query parameter.
     */
    private String buildWSUrl(String host) {
        return TextUtils.isEmpty(host) ? null : String.format("ws://%s/push?token=%s", host, LoginController.getToken());
    }

    /**
     * Returns null for an empty host; otherwise an http base URL ending in a slash.
     */
    private String buildHttpBaseUrl(String host) {
        return TextUtils.isEmpty(host) ? null : String.format("http://%s/", host);
    }
}
