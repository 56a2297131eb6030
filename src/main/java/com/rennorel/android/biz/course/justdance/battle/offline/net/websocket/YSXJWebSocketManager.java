/*
 * Keeps one WebSocket connection for an offline dance battle, using AndroidAsync's
 * AsyncHttpClient. connect() opens it and retries a limited number of times. Once open, a
 * one-second timer sends pings, and the connection is closed after too many pings go unanswered.
 * Outgoing packets are wrapped in a JSON envelope carrying a messageType, and incoming messages
 * are unpacked and handed to a single listener on the main thread. Status, retry and ping counters
 * are shared by library callback threads, timer threads and callers. close() stops both timers and
 * resets state, so connect() can open a new socket afterwards.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.net.websocket;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rennorel.android.biz.course.justdance.battle.offline.model.WSDanceScoreModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.google.gson.Gson;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YSXJWebSocketManager {

    /**
     * Assigned only after a successful handshake and cleared only by close(); every sender copies
     * it into a local before checking and using it.
     */
    WebSocket mWebSocket;

    /**
     * With 3, a failure on the first or second attempt retries, and the third failure reports
     * onFailed.
     */
    private static final int MAX_CONNECT_TIME = 3; //最大链接次数
    /**
     * At one ping per second, about five seconds without any pong leads sendPing() to call
     * close().
     */
    private static final int MAX_PING_FAIL_TIME = 5; //最大的ping失败次数

    int connectTime = 0;

    /**
     * Off the main thread, changes are posted to the main looper rather than applied directly, so
     * the timer thread may read a value that lags behind.
     */
    int pingTime = 0; //已发送但未收到 pong 的 ping 次数

    int mWebsocketStatus = 90000; //90000 连接中，90001 已连接，90002 失败或关闭

    /**
     * Delivers status changes and listener calls on the main thread when a callback arrives on
     * another thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static final String TAG = "YSXJWebSocketManager";

    /**
     * Null means no ping timer is running; startPingTimer() creates one only in that case.
     */
    private Timer pingpongTimer;
    private TimerTask pingpongTimerTask;

    /**
     * Null means no time-line timer is running; startReqTimeLineTimer() creates one only in that
     * case.
     */
    private Timer timeLineTimer;
    private TimerTask timeLineTimerTask;
    private Gson gson = new Gson();

    //网络连接 ，收发消息的监听
    public interface WebSocketListener {
        void onConnected(); //链接成功

        void onFailed(); //链接失败

        void onReceiveData(String message, int messageType); //接收到数据

        void onClosed(); //连接关闭

    }

    /**
     * May be null; it is checked at the moment each callback is delivered, not when it is queued.
     */
    WebSocketListener webSocketListener;

    public void connect(final String url) {
        mWebsocketStatus = 90000;
        // Nothing is opened while a socket is held, so call close() first to reconnect.
        if (mWebSocket == null) {
            // Counts retries too and is reset on success or by close().
            connectTime++;
            AsyncHttpClient.getDefaultInstance().websocket(url, (String) null, new AsyncHttpClient.WebSocketConnectCallback() {

                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex != null ) {
                        LogHelper.i(TAG, "WebSocketConnectCallback onCompleted 连接失败 ex : " + ex.toString());
                        // Example: attempt 1 fails and 1 < 3, so it retries; attempt 2 fails and
                        // retries; attempt 3 fails and 3 is not < 3, so onFailed fires. The retry
                        // works because mWebSocket is still null.
                        if( connectTime < MAX_CONNECT_TIME ){
                            connect( url) ;
                        }else{
                            LogHelper.i(TAG, "连接失败 ex : " + ex.toString());
                            ex.printStackTrace();
                            // Callbacks may run on the library's own thread, and the thread name
                            // decides whether to act now or post to the main looper.
                            if("main".equals(Thread.currentThread().getName())) {
                                mWebsocketStatus = 90002;
                                if (webSocketListener != null) {
                                    webSocketListener.onFailed();
                                }
                            }else{
                                handler.post(() -> {
                                    mWebsocketStatus = 90002;
                                    if (webSocketListener != null) {
                                        webSocketListener.onFailed();
                                    }
                                });
                            }
                        }
                        // The failure path never touches the null webSocket argument.
                        return;
                    }
                    LogHelper.i(TAG, " onConnected ："+Thread.currentThread().getName() );
                    if("main".equals(Thread.currentThread().getName())) {
                        mWebsocketStatus = 90001;
                        if (webSocketListener != null) {
                            webSocketListener.onConnected();
                        }
                    }else{
                        handler.post(() -> {
                            mWebsocketStatus = 90001;
                            if (webSocketListener != null) {
                                webSocketListener.onConnected();
                            }
                        });
                    }
                    // Clearing the count here gives a later connect() its full three attempts.
                    connectTime = 0;
                    mWebSocket = webSocket;
                    // The first ping goes out immediately, then one per second.
                    startPingTimer();
                    mWebSocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            LogHelper.i(TAG, "onStringAvailable s : " + s);
                            // Runs on the library thread; parseResponse itself posts the delivery
                            // to the main thread.
                            parseResponse(s);

                        }
                    });

                    // Only the status and the listener are updated here; the held socket and the
                    // timers stay until close() clears them.
                    mWebSocket.setClosedCallback(new CompletedCallback() {

                        @Override
                        public void onCompleted(Exception ex) {
                            LogHelper.i(TAG, "setClosedCallback onCompleted ex : " + (ex == null ? "true" : ex.toString())+"  "+Thread.currentThread().getName());
                            if("main".equals(Thread.currentThread().getName())){
                                mWebsocketStatus = 90002;
                                if (webSocketListener != null) {
                                    webSocketListener.onClosed();
                                }
                            }else{
                                handler.post(() -> {
                                    mWebsocketStatus = 90002;
                                    if (webSocketListener != null) {
                                        webSocketListener.onClosed();
                                    }
                                });
                            }
                            // In debug builds only, the close exception (possibly null) is also
                            // broadcast on the event bus.
                            if(AppManager.isDebug()){
                                EventBusEvents.YSXJWebsocketException e = new EventBusEvents.YSXJWebsocketException();
                                e.ex = ex;
                                EventBusManager.post(e);
                            }
                        }
                    });
                    mWebSocket.setPongCallback(new WebSocket.PongCallback() {
                        @Override
                        public void onPongReceived(String s) {
                            if("main".equals(Thread.currentThread().getName())){
                                // Any pong proves the link is alive, so the outstanding-ping count
                                // drops back to zero.
                                pingTime = 0;
                            }else{
                                handler.post(() -> {
                                    pingTime = 0;
                                });
                            }
                            LogHelper.i(TAG, "onPongReceived : " + s);
                        }
                    });

                    mWebSocket.setPingCallback(new WebSocket.PingCallback() {
                        @Override
                        public void onPingReceived(String s) {
                            LogHelper.i(TAG, "onPingReceived : " + s);
                        }
                    });

                    mWebSocket.setEndCallback(new CompletedCallback() {

                        @Override
                        public void onCompleted(Exception ex) {
                            LogHelper.i(TAG, "setEndCallback onCompleted ex : " + (ex == null ? "true" : ex.toString()));
                        }
                    });
                }
            });
        }
    }

    /**
     * 发送游戏数据包
     */
    public void sendGroove(WSDanceScoreModel joystickGameModel) {
        if (joystickGameModel == null) {
            return;
        }
        // The envelope is serialized by Gson as messageType plus data; type 1 carries a score
        // model.
        YSXJWSBaseModel<WSDanceScoreModel> originalSkeletonModelLabelModel = new YSXJWSBaseModel();
        originalSkeletonModelLabelModel.messageType = 1;
        originalSkeletonModelLabelModel.data = joystickGameModel;
        sendMsg(originalSkeletonModelLabelModel);
    }

    /**
     * 请求时间线
     */
    private void sendReqTimeLine() {
        try {
            JSONObject object = new JSONObject();
            // Type 4 asks the server for the time line and carries no data field.
            object.put("messageType", 4);
            LogHelper.i(TAG, "sendReqTimeLine : "+System.currentTimeMillis());
            sendMsg(object);
        } catch (Exception e) {

        }
    }

    /**
     * 发送骨骼包
     */
    public void sendSkeleton(OriginalSkeletonModel originalSkeletonModel) {
        if (originalSkeletonModel == null) {
            return;
        }
        YSXJWSBaseModel<OriginalSkeletonModel> originalSkeletonModelLabelModel = new YSXJWSBaseModel();
        // Type 2 carries a skeleton frame.
        originalSkeletonModelLabelModel.messageType = 2;
        originalSkeletonModelLabelModel.data = originalSkeletonModel;
        sendMsg(originalSkeletonModelLabelModel);
    }

    /**
     * 发送用户信息
     */
    private void sendUserInfo(LoginModel loginModel) {
        if (loginModel == null) {
            return;
        }
        YSXJWSBaseModel<LoginModel> webSocketBaseModelHeader = new YSXJWSBaseModel();
        // Type 3 carries the login model.
        webSocketBaseModelHeader.messageType = 3;
        webSocketBaseModelHeader.data = loginModel;
        sendMsg(webSocketBaseModelHeader);
    }


    /**
     * Messages are dropped, not queued, while the socket is absent or not open.
     */
    private void sendMsg(YSXJWSBaseModel message) {
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !webSocket.isOpen()) {
            return;
        }

        if(gson != null) {
            String s = gson.toJson(message);
            webSocket.send(s);
        }
    }


    /**
     * Same open check as the Gson variant, but the message is sent as built.
     */
    private void sendMsg(JSONObject message) {
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !webSocket.isOpen()) {
            return;
        }
        webSocket.send(message.toString());
    }

    /**
     * 发送 ping ；
     */
    private void sendPing() {
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !webSocket.isOpen()) {
            return;
        }

        // Example: counts 0 to 4 each send a ping; at 5, with no pong in between, the connection
        // is closed instead.
        if( pingTime < MAX_PING_FAIL_TIME ){
            webSocket.ping("android ping");
            if("main".equals(Thread.currentThread().getName())) {
                pingTime++;
            }else{
                handler.post(() -> {
                    pingTime++;
                });
            }
        }else{
            // Runs on the ping timer's own thread, and close() cancels that same timer, which is
            // allowed from inside its task.
            close();
        }
        LogHelper.i(TAG, "sendPing : "+System.currentTimeMillis());
    }


    /**
     * 接收消息
     */
    final void parseResponse(String response) {
        // Empty or null text is ignored.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            // A missing messageType reads as 0.
            int messageType = object.optInt("messageType");
            // Throws if data is absent or not an object, so the message is logged and dropped
            // without reaching the listener.
            final JSONObject jsonObject = object.getJSONObject("data");
            // The listener always receives data on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (webSocketListener != null) {
                        webSocketListener.onReceiveData(jsonObject.toString(), messageType);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * 开始定时发送 ping
     */
    final void startPingTimer() {
        // The null check stops a second connect from stacking another ping timer.
        if (pingpongTimer == null) {
            LogHelper.i(TAG, "startPingTimer");
            pingpongTimer = new Timer();
            pingpongTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendPing();
                }
            };
            // No initial delay, then a fixed 1000 ms period.
            pingpongTimer.schedule(pingpongTimerTask, 0, 1000);
        }

    }

    private void stopPingTimer() {
        if (pingpongTimer != null) {
            // purge() and nulling the field let startPingTimer() build a fresh timer later, since
            // a cancelled Timer cannot be scheduled again.
            pingpongTimer.cancel();
            pingpongTimer.purge();
            pingpongTimer = null;
        }

        if (pingpongTimerTask != null) {

            pingpongTimerTask.cancel();

            pingpongTimerTask = null;
        }


    }

    /**
     * 开始定时请求时间线
     */
    public void startReqTimeLineTimer(long period) {
        // Repeat calls while a timer is running are ignored, even with a different period.
        if (timeLineTimer == null) {
            LogHelper.i(TAG, "startReqTimeLineTimer period : "+period);
            timeLineTimer = new Timer();
            timeLineTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendReqTimeLine();
                }
            };
            // The period is in milliseconds and must be positive, or Timer.schedule throws
            // IllegalArgumentException; the first request goes out at once.
            timeLineTimer.schedule(timeLineTimerTask, 0, period);
        }
    }

    public void stopTimeLineTimer() {

        if (timeLineTimer != null) {
            // Clearing to null lets startReqTimeLineTimer() schedule again later.
            timeLineTimer.cancel();
            timeLineTimer.purge();
            timeLineTimer = null;
        }
        if (timeLineTimerTask != null) {

            timeLineTimerTask.cancel();

            timeLineTimerTask = null;
        }
    }

    public boolean isOpen() {
        // True only while a socket is held and still open.
        return mWebSocket != null && mWebSocket.isOpen();
    }

    public void close() {
        // Both timers are stopped first so no ping or time-line send races the teardown.
        stopPingTimer();
        stopTimeLineTimer();
        if (mWebSocket != null && mWebSocket.isOpen()) {
            mWebSocket.end();
            mWebSocket.close();
        }
        // The reference is cleared even if the socket was already closed, which re-enables
        // connect(); the listener is kept.
        mWebSocket = null;
        connectTime = 0;
        pingTime = 0;

    }

    public void setWebSocketListener(WebSocketListener webSocketListener) {
        this.webSocketListener = webSocketListener;
    }

    /**
     * Returns 90000, 90001 or 90002; changes made off the main thread are applied through the
     * main-looper Handler.
     */
    public int getWebSocketStatus() {
        return mWebsocketStatus;
    }

}
