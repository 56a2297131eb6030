/*
 * Scans the TV's join QR code. While the page is resumed, the camera is open and mScanTask checks
 * every SCAN_INTERVAL_MS for the latest decoded text, held in CameraView.CODE_IN_VIEW. A hit sets
 * mIsHandling, which pauses scanning. The service turns the text into an address and, if the phone
 * is on Wi-Fi or Ethernet, starts joining. Failures come back either as immediate alerts or as
 * sticky state-info events. Every alert's buttons call rescan(), which clears mIsHandling so that
 * polling picks up codes again.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseState;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJAlertHelper;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.otaliastudios.cameraview.CameraView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 扫描电视上的进房二维码：二维码内容是带 ip、port 参数的链接，解析成 ip:port 后进入电视舞蹈房间。
 * 相机打开时每 300ms 取一次镜头前二维码的内容。
 */
public class YSXJScanQRCodeActivity extends BaseActivity {
    private static final String TAG = "YSXJScanQRCodeActivity";
    private static final long SCAN_INTERVAL_MS = 300;

    private CameraView mCamera;
    private TextView tvTip;
    /**
     * True from a scanned code until rescan. It blocks scanning and decides whether state events
     * are acted on.
     */
    private boolean mIsHandling;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Polling keeps running while a code is being handled; scanOnce simply returns early.
     */
    private final Runnable mScanTask = new Runnable() {
        @Override
        public void run() {
            scanOnce();
            mHandler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    /**
     * Shared by all alerts on this page, so either button resumes scanning.
     */
    private final AlertManager.AlertListener mRescanListener = new AlertManager.AlertListener() {
        @Override
        public void onPositive() {
            rescan();
        }

        @Override
        public void onNegative() {
            rescan();
        }
    };

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_scan_qrcode;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mCamera = findViewById(R.id.camera_ysxj_scan);
        tvTip = findViewById(R.id.tv_ysxj_scan_tip);
        findViewById(R.id.iv_ysxj_scan_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                back();
            }
        });
    }

    private void back() {
        // Leaving goes through the service's guide page rather than finish().
        YSXJCourseService.getInstance().enterGuidePage();
    }

    private void scanOnce() {
        if (mIsHandling || mCamera == null || !mCamera.isOpened()) {
            return;
        }
        // getAndSet(null) takes the text and clears it, so each decoded value is handled once.
        // Text that arrives while mIsHandling is set stays in place and is read on the first poll
        // after rescan.
        String text = CameraView.CODE_IN_VIEW.getAndSet(null);
        if (!TextUtils.isEmpty(text)) {
            onScanned(text);
        }
    }

    private void onScanned(String text) {
        LogHelper.i(TAG, "scanned " + text);
        mIsHandling = true;
        // An empty result means the text is not a usable join link.
        String url = YSXJCourseService.getInstance().analyzeQRCodeUrl(text);
        if (TextUtils.isEmpty(url)) {
            YSXJAlertHelper.showQRUrlError(this, mRescanListener);
        } else if (!isWifiConnected()) {
            YSXJAlertHelper.showUnconnectNetError(this, mRescanListener);
        } else {
            tvTip.setText(R.string.ysxj_scan_checking);
            // The page stays open showing the checking tip. A failure arrives through onEvent, and
            // a successful join closes the page.
            YSXJCourseService.getInstance().enterCourseFromAPP(url);
        }
    }

    private void rescan() {
        mIsHandling = false;
        tvTip.setText(R.string.ysxj_scan_tip);
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi or Ethernet counts, so a connected mobile network is still reported as no
        // network.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * 扫码进房失败的原因（进房成功时本页会被关闭）
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJCourseStateInfoEvent event) {
        // Without a scan in progress, failure events, including sticky ones left from earlier, are
        // ignored.
        if (event == null || event.info == null || isFinishing() || !mIsHandling) {
            return;
        }
        switch (event.info.serverState) {
            case YSXJCourseState.STATE_CODE_NOT_CONNECTED:
                YSXJAlertHelper.showOtherError(this, mRescanListener);
                break;
            case YSXJCourseState.Room.STATE_ROOM_FULL:
                YSXJAlertHelper.showRoomFull(this, mRescanListener);
                break;
            case YSXJCourseState.Room.STATE_ROOM_LOCK:
                YSXJAlertHelper.showRoomLock(this, mRescanListener);
                break;
            default:
                // Other codes return before removeSticky, so the event is left for the other
                // pages.
                return;
        }
        // Removed so that the same failure is not delivered again on the next registration.
        EventBusManager.removeSticky(event);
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
        // The camera opens on every resume, and the first scan comes one interval later.
        mCamera.open();
        mHandler.removeCallbacks(mScanTask);
        mHandler.postDelayed(mScanTask, SCAN_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScanTask);
        // The task is removed before the camera closes, so no poll runs against a closing camera.
        mCamera.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission counts as granted only if there is at least one result and all of them are
        // granted; an empty array counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && !mCamera.isOpened()) {
            mCamera.open();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mScanTask);
        // The camera is destroyed after the scan task is removed.
        mCamera.destroy();
        EventBusManager.unregister(this);
    }
}
