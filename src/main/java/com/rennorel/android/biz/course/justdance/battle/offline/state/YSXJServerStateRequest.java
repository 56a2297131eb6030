/*
 * Tracks the battle status from two sources and turns them into one stream of state changes for a
 * single listener: a one-second HTTP poll, and WebSocket messages passed in as JSON. Both sources
 * end in handleStatus. It forwards a status only when its timestamp is newer than any seen before
 * and its battleStatus differs from the last one forwarded. startStatusInterval begins polling.
 * stopHttpInterval stops polling and clears the stored timestamp and state, so the next session
 * starts fresh. Polls run on the Timer thread, while WebSocket input runs on the caller's thread,
 * and neither path synchronizes the shared fields.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.state;

import android.text.TextUtils;

import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJBattleStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.http.YSXJRequest;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.RequestListener;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class YSXJServerStateRequest {
    private static final String TAG = YSXJServerStateRequest.class.getSimpleName();
    private List<Future> futureList = new ArrayList<>();

    /**
     * Newest timestamp seen from either source. It is reset to 0 on stop, so the first status with
     * a positive ts is accepted.
     */
    private long preStateTime;
    /**
     * Last battleStatus sent to the listener. Because it is 0 after stop, a status of 0 is never
     * forwarded until some other value has come first.
     */
    private int curState;
    private onServerStateListener mStateListener;


    //timer
    private Timer timer;
    private TimerTask timerTask;

    public void startStatusInterval() {
        // Because of the null check, a second call while polling is already running does nothing.
        // After stopHttpInterval clears the timer, polling can be started again.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    getBattleStatus();
                }
            };
            // The first poll runs at once, then repeats at a fixed delay of 1000 ms after each
            // run.
            timer.schedule(timerTask, 0, 1000);

        }

    }

    /**
     * A reply that arrives after stopHttpInterval (timer gone) is dropped, so it cannot undo the
     * reset.
     */
    private void getBattleStatus() {
        YSXJRequest.getInstance().intervalGetBattleStatus(new HashMap<String, String>(), new RequestListener<YSXJWSBaseModel<YSXJBattleStatusModel>>() {
            @Override
            public void onResponse(YSXJWSBaseModel<YSXJBattleStatusModel> ysxjwsBaseModel) {
                // The timer check makes a reply that arrives after stop get ignored.
                if (timer != null && !ObjectHelper.isIllegal(ysxjwsBaseModel)) {
                    YSXJBattleStatusModel data = ysxjwsBaseModel.data;
                    onReceiveHttpStatus(data);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "getStatus onFailure t : " + t.toString());
            }
        });
    }


    /**
     * Clearing both references is what lets startStatusInterval build a new timer, and it also
     * makes late HTTP replies get dropped.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void cancelAllReq() {
        if (futureList != null && !futureList.isEmpty()) {
            for (int i = 0; i < futureList.size(); ++i) {
                if (!futureList.get(i).isDone()) {
                    futureList.get(i).cancel();
                }
            }
            futureList.clear();
        }
    }


    public void stopHttpInterval() {
        stopTimer();
        cancelAllReq();
        preStateTime = 0;
        curState = 0;
    }


    /**
     * Null or empty JSON is ignored. Parsed messages pass through the same timestamp and change
     * filter as polled replies.
     */
    public void onReceiveWSStatus(String stateJson) {
        if (TextUtils.isEmpty(stateJson)) {
            return;
        }
        LogHelper.i(TAG, "onReceiveWSStatus stateJson : " + stateJson);
        YSXJBattleStatusModel stateModel = GsonManager.fromJson(stateJson, YSXJBattleStatusModel.class);
        handleStatus(stateModel);
    }

    private void onReceiveHttpStatus(YSXJBattleStatusModel stateModel) {
        if (stateModel == null) {
            return;
        }
        handleStatus(stateModel);
    }

    private void handleStatus(YSXJBattleStatusModel stateModel) {
        if (stateModel == null) {
            return;
        }

        LogHelper.i(TAG, "handleStatus preStateTime : " + preStateTime + " stateModel.ts : " + stateModel.ts + " curState : " + curState + " stateModel.battleStatus ： " + stateModel.battleStatus);

        // Example: with preStateTime 100 and curState 2000, a message with ts 105 and status 3000
        // fires 3000 and sets preStateTime to 105. After that, one with ts 103 is ignored. One
        // with ts 110 and status 3000 fires nothing but raises preStateTime to 110.
        if (stateModel.ts > preStateTime && stateModel.battleStatus != curState) {
            curState = stateModel.battleStatus;
            if (mStateListener != null) {
                mStateListener.onReceiveState(curState);
            }
        }
        // Runs even when nothing fired, so ts tracks the latest message seen; a stale reply never
        // lowers it.
        if (stateModel.ts > preStateTime) {
            preStateTime = stateModel.ts;
        }
    }

    public void setOnServerStateListener(onServerStateListener stateListener) {
        this.mStateListener = stateListener;
    }

    /**
     * Called once for each changed battleStatus, on the thread that delivered that status.
     */
    public interface onServerStateListener {
        void onReceiveState(int state);

    }

    public YSXJServerStateRequest() {
    }
}
