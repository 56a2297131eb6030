/*
 * Shows the guide page of the TV battle flow, and is where the flow returns after a failed join or
 * a lost TV connection. The scan button hands over to the service's scan page. The back icon and
 * the back key both call exitCourse and then finish. A sticky state-info event carrying one of
 * four failure codes is consumed once and turned into an alert after the page is drawn; any other
 * code is ignored. A finish event naming this class closes the page.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseState;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJAlertHelper;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 电视斗舞引导页：说明如何加入电视舞蹈房间（扫描电视上的二维码，或用手机扫码打开链接）。
 * 进房失败、断开电视连接后也回到这里，并提示原因。
 */
public class YSXJGuideActivity extends BaseActivity {
    private static final String TAG = "YSXJGuideActivity";

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_guide;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        findViewById(R.id.iv_ysxj_guide_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                exit();
            }
        });
        final View scan = findViewById(R.id.tv_ysxj_guide_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The fast double-click guard is keyed by the scan view's id, so a quick second
                // tap cannot open the scan page twice.
                if (DisplayUtils.isFastDoubleClickNew(scan.getId())) {
                    return;
                }
                YSXJCourseService.getInstance().enterScanPage();
            }
        });
    }

    /**
     * Both back paths come here, so the service's exitCourse always runs before this page
     * finishes.
     */
    private void exit() {
        YSXJCourseService.getInstance().exitCourse();
        finish();
    }

    /**
     * 进房或连接失败的原因：1000 连接失败（已连过电视则是断开了连接），1004 房间已满，1005 房间已上锁。
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJCourseStateInfoEvent event) {
        if (event == null || event.info == null || isFinishing()) {
            return;
        }
        // Declared final so that the posted Runnable can read it.
        final int state = event.info.serverState;
        LogHelper.i(TAG, "state info " + state + " " + event.info.reason);
        // Any other code returns before removeSticky, so sticky events that are not failures stay
        // available to the other battle pages.
        if (state != YSXJCourseState.STATE_CODE_NOT_CONNECTED && state != YSXJCourseState.WebSocket.WS_DISCONNECT
                && state != YSXJCourseState.Room.STATE_ROOM_FULL && state != YSXJCourseState.Room.STATE_ROOM_LOCK) {
            return;
        }
        // 提示过一次即可，下次进入本页不再重复
        EventBusManager.removeSticky(event);
        // 页面显示出来以后再弹提示
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the page may start finishing between the post and the run.
                if (!isFinishing()) {
                    showStateAlert(state);
                }
            }
        });
    }

    private void showStateAlert(int state) {
        switch (state) {
            case YSXJCourseState.STATE_CODE_NOT_CONNECTED:
                // Every alert here gets a null listener, so dismissing it only closes the alert
                // and the user stays on the guide.
                if (YSXJServerStateManager.getInstance().getWebSocketState() == YSXJCourseState.WebSocket.WS_DISCONNECT) {
                    YSXJAlertHelper.showDisconnectTV(this, null);
                } else {
                    YSXJAlertHelper.showOtherError(this, null);
                }
                break;
            case YSXJCourseState.WebSocket.WS_DISCONNECT:
                YSXJAlertHelper.showDisconnectTV(this, null);
                break;
            case YSXJCourseState.Room.STATE_ROOM_FULL:
                YSXJAlertHelper.showRoomFull(this, null);
                break;
            case YSXJCourseState.Room.STATE_ROOM_LOCK:
                YSXJAlertHelper.showRoomLock(this, null);
                break;
            // Never reached from onEvent, which passes only the four codes above.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key behaves exactly like the back icon.
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }
}
