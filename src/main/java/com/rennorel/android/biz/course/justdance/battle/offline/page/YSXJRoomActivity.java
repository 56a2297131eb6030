/*
 * Shows the TV dance room. initData posts this user's id, name and avatar to the TV through
 * YSXJRequest, and a successful reply triggers the first player-list fetch. While the page is
 * resumed, mPlayerTask fetches the list again every PLAYER_INTERVAL_MS and rebuilds the player
 * rows. The row for the logged-in user also passes its colour to the service. Sticky state-info
 * events either set the connection label or show a one-time disconnect alert that leads back to
 * the guide. The ready button leads on to phone placement.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.offline.net.http.YSXJRequest;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseState;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJAlertHelper;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.RequestListener;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电视舞蹈房间：把自己的信息告诉电视，每秒刷新房间里的舞者（颜色、是否已准备），
 * 点击准备去摆放手机；退出房间回到引导页。
 */
public class YSXJRoomActivity extends BaseActivity {
    private static final String TAG = "YSXJRoomActivity";
    private static final long PLAYER_INTERVAL_MS = 1000;

    private TextView tvState;
    private TextView tvNoPlayer;
    private LinearLayout llPlayers;
    private TextView tvReady;
    /**
     * Ensures the disconnect alert shows at most once per page instance, even though sticky events
     * can be delivered again; it is never reset.
     */
    private boolean mIsDisconnectShown;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run schedules the next one right after issuing the request, without waiting for the
     * reply.
     */
    private final Runnable mPlayerTask = new Runnable() {
        @Override
        public void run() {
            getPlayerInfo();
            mHandler.postDelayed(this, PLAYER_INTERVAL_MS);
        }
    };

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_room;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvState = findViewById(R.id.tv_ysxj_room_state);
        tvNoPlayer = findViewById(R.id.tv_ysxj_room_no_player);
        llPlayers = findViewById(R.id.ll_ysxj_room_players);
        tvReady = findViewById(R.id.tv_ysxj_room_ready);
        tvReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The fast double-click guard is keyed by the ready view's id, so
                // enterPuttingPhone is not called twice by a quick second tap.
                if (DisplayUtils.isFastDoubleClickNew(tvReady.getId())) {
                    return;
                }
                YSXJCourseService.getInstance().enterPuttingPhone();
            }
        });
        findViewById(R.id.tv_ysxj_room_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The quit button, the back icon and the back key all show the same quit alert;
                // what happens next is left to YSXJAlertHelper.
                YSXJAlertHelper.showQuitRoom(YSXJRoomActivity.this);
            }
        });
        findViewById(R.id.iv_ysxj_room_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                YSXJAlertHelper.showQuitRoom(YSXJRoomActivity.this);
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        postUserInfo();
    }

    /**
     * 告诉电视自己是谁（名字、头像），电视用它显示房间里的舞者和排名
     */
    private void postUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(LoginController.getUserId()));
        params.put("userName", String.valueOf(LoginController.getUserName()));
        // A null avatar is sent as an empty string, so the map never holds a null value.
        params.put("avatarUrl", LoginController.getAvatar() == null ? "" : LoginController.getAvatar());
        YSXJRequest.getInstance().postUserInfo(params, new RequestListener<YSXJWSBaseModel>() {
            @Override
            public void onResponse(YSXJWSBaseModel response) {
                // The first fetch waits until the TV has this user's info. On failure there is no
                // immediate fetch, but the timer still polls once the page is resumed.
                getPlayerInfo();
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "postUserInfo onFailure " + t);
            }
        });
    }

    private void getPlayerInfo() {
        YSXJRequest.getInstance().getPlayerInfo(new HashMap<String, String>(), new RequestListener<YSXJWSBaseModel<JsonElement>>() {
            @Override
            public void onResponse(YSXJWSBaseModel<JsonElement> response) {
                // Anything other than a JSON array, including null data, is ignored, and the
                // previous rows stay on screen.
                if (isFinishing() || ObjectHelper.isIllegal(response) || response.data == null || !response.data.isJsonArray()) {
                    return;
                }
                List<LoginModel> players = new Gson().fromJson(response.data, new TypeToken<List<LoginModel>>() {
                }.getType());
                showPlayers(players);
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "getPlayerInfo onFailure " + t);
            }
        });
    }

    private void showPlayers(List<LoginModel> players) {
        // Rows are rebuilt from scratch on every poll, so the view always mirrors the latest
        // reply.
        llPlayers.removeAllViews();
        // When ObjectHelper.isIllegal rejects the list, the empty hint shows and no rows are
        // built.
        tvNoPlayer.setVisibility(ObjectHelper.isIllegal(players) ? View.VISIBLE : View.GONE);
        if (ObjectHelper.isIllegal(players)) {
            return;
        }
        // Both ids are compared as strings, so the match works whatever numeric type userId has.
        String myId = String.valueOf(LoginController.getUserId());
        for (LoginModel player : players) {
            if (player == null) {
                continue;
            }
            View row = LayoutInflater.from(this).inflate(R.layout.item_ysxj_room_player, llPlayers, false);
            CircleImageView avatar = row.findViewById(R.id.iv_ysxj_player_avatar);
            TextView name = row.findViewById(R.id.tv_ysxj_player_name);
            TextView status = row.findViewById(R.id.tv_ysxj_player_status);
            boolean isMe = myId.equals(String.valueOf(player.userId));
            name.setText(player.userName + (isMe ? getString(R.string.ysxj_player_me) : ""));
            // Only userRoomStatus 1 counts as ready; any other value shows as not ready.
            status.setText(player.userRoomStatus == 1 ? R.string.ysxj_player_ready : R.string.ysxj_player_not_ready);
            if (!TextUtils.isEmpty(player.avatarUrl)) {
                ImageManager.load(this, player.avatarUrl, avatar);
            }
            if (!TextUtils.isEmpty(player.userColor)) {
                // Colours work with or without a leading '#': "FF3366" becomes "#FF3366".
                String color = player.userColor.startsWith("#") ? player.userColor : "#" + player.userColor;
                try {
                    // Color.parseColor throws IllegalArgumentException on a format it cannot read.
                    // The catch then skips the border and the colour hand-off, but the row is
                    // still added.
                    avatar.setBorderColor(Color.parseColor(color));
                    avatar.setBorderWidth(DisplayUtils.dp2px(this, 2));
                    if (isMe) {
                        // Only this user's colour, and only one that parsed, is passed to the
                        // service.
                        YSXJCourseService.getInstance().setPlayerColor(color);
                    }
                } catch (IllegalArgumentException e) {
                    LogHelper.i(TAG, "bad colour " + player.userColor);
                }
            }
            llPlayers.addView(row);
        }
    }

    /**
     * 连接状态：90001 已连上电视；2000/3000 电视正在跳舞；1000/90002 与电视断开
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJCourseStateInfoEvent event) {
        if (event == null || event.info == null || isFinishing()) {
            return;
        }
        switch (event.info.serverState) {
            case YSXJCourseState.WebSocket.WS_CONNECTED:
                tvState.setText(R.string.ysxj_room_state_connected);
                break;
            case YSXJCourseState.Battle.STATE_CODE_LOCK:
            case YSXJCourseState.Battle.STATE_CODE_PLAY:
                tvState.setText(R.string.ysxj_room_state_playing);
                break;
            case YSXJCourseState.STATE_CODE_NOT_CONNECTED:
            case YSXJCourseState.WebSocket.WS_DISCONNECT:
                // Both alert buttons lead to the guide page, so dismissing the alert in either way
                // leaves the room.
                if (!mIsDisconnectShown) {
                    mIsDisconnectShown = true;
                    YSXJAlertHelper.showDisconnectTV(this, new AlertManager.AlertListener() {
                        @Override
                        public void onPositive() {
                            YSXJCourseService.getInstance().enterGuidePage();
                        }

                        @Override
                        public void onNegative() {
                            YSXJCourseService.getInstance().enterGuidePage();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSXJFinishPageEvent event) {
        if (TAG.equals(event.className)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the task before posting it means a repeated resume never runs two polling
        // chains. The first poll comes one interval after resume.
        mHandler.removeCallbacks(mPlayerTask);
        mHandler.postDelayed(mPlayerTask, PLAYER_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops whenever the page is not in the foreground.
        mHandler.removeCallbacks(mPlayerTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            YSXJAlertHelper.showQuitRoom(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared again here so that no run lands after the page is destroyed.
        mHandler.removeCallbacks(mPlayerTask);
        EventBusManager.unregister(this);
    }
}
