/*
 * Hosts the app's main screen and reacts to app-wide events through EventBus and to system events
 * through a broadcast receiver. On creation it adds the main fragment, registers for events,
 * routes any push message carried by the launch intent, and requests a launch popup whose image is
 * downloaded before the dialog is shown on the UI thread. Push routing has two entry points, the
 * launch intent and the push-message event, and both end in handlePushMsgSkip. The receiver turns
 * home-key, screen-off and unlock broadcasts into KeyCodeEvent posts. The receiver and the
 * EventBus registration made in onCreate are both released in onDestroy.
 */
package com.rennorel.android.biz.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.TextRoundProgressDialog;
import com.rennorel.android.biz.growth.GrowthSplashDialogFragment;
import com.rennorel.android.biz.growth.model.LaunchPopupModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.UserMessageCenterActivity;
import com.rennorel.android.biz.me.utils.ExerciseInfoDataHelper;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.ExerciseDataLogger;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.getui.GeTuiIntentService;
import com.rennorel.android.core.getui.GeTuiManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.CloudDownLoadListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    /**
     * Extra key read from the close-system-dialogs broadcast; a value of "homekey" marks a
     * home-key press.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    /**
     * Public so subscribers can compare them with KeyCodeEvent.type as posted by the receiver.
     */
    public static final String KEY_HOME = "home";
    public static final String KEY_SCREEN = "screen";
    public static final String KEY_SCREEN_ON = "screenon";
    public static final String USER_PRESENT = "userPresent";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a first start: on recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            PageManager.addFragment(new MainFragment(), getSupportFragmentManager(), R.id.main_container);
        }

        // Needed for the @Subscribe methods below to get events; undone in onDestroy.
        EventBusManager.register(this);
        ExerciseDataLogger exerciseDataLogger = new ExerciseDataLogger();
        // Runs on every onCreate, including a recreation.
        exerciseDataLogger.clearRecoverData();

        //注册intent接收的消息类型
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered at runtime, so it lives only as long as this activity and must be
        // unregistered in onDestroy.
        registerReceiver(receiver, intentFilter);

        // Reads the extras of the intent that created this activity, so a launch from a
        // notification is routed right away.
        handlePushMsg();
        fetchLaunchPopup();
    }

    /**
     * 启动弹窗：取第一个弹窗，图片下载到本地后展示（首页不可弹窗时不展示）
     */
    private void fetchLaunchPopup() {
        BizRequest.getInstance().launchPopupDetail(BizCommonFieldMap.buildCommonFieldMap(), new RequestListener<BaseModel<List<LaunchPopupModel>>>() {
            @Override
            public void onResponse(BaseModel<List<LaunchPopupModel>> response) {
                // A null response, an illegal response or null data ends the flow with no popup;
                // otherwise only the first popup entry is used.
                if (ObjectHelper.isIllegal(response) || response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                final LaunchPopupModel model = response.data.get(0);
                final String url = model.launchPopupImage.url;
                // A one-item list, since only the popup image is downloaded.
                CloudDownLoadManager downLoadManager = new CloudDownLoadManager(Collections.singletonList(url));
                downLoadManager.setListener(new CloudDownLoadListener() {
                    @Override
                    public void onDownLoadBegin() {
                    }

                    @Override
                    public void onDownLoadFinish(boolean isNewDownload) {
                        // Posted to the UI handler because the dialog must be shown on the main
                        // thread. The local file is rebuilt from the download folder and the
                        // filename parsed from the url. isNewDownload is ignored, so an image
                        // found already on disk is shown as well.
                        UIHandler.post(() -> showLaunchPopup(model, new File(FileManager.getDownloadPath(BizApplication.getInstance()), AnalyzeUtils.analyzeUrl(url).filename)));
                    }

                    @Override
                    public void onDownLoadFailure() {
                        // On a failed download only a log is written and no popup appears.
                        AliLogManager.loge(TAG, "launch popup image download failed " + url);
                    }
                });
                downLoadManager.processDownloadLogic();
            }

            @Override
            public void onFailure(Throwable error) {
                AliLogManager.loge(TAG, "launchPopupDetail onFailure " + error.toString());
            }
        });
    }

    private void showLaunchPopup(LaunchPopupModel model, File image) {
        // The download can end after the activity is gone, so a destroyed activity is skipped; the
        // preference reads true when it was never set.
        if (isDestroyed() || !SPManager.getInstance().getBoolean(this, "homepage_can_show_dialog", true)) {
            return;
        }
        GrowthSplashDialogFragment dialog = new GrowthSplashDialogFragment();
        dialog.setLaunchPopupModel(model);
        dialog.setImageResource(image);
        dialog.show(getSupportFragmentManager(), GrowthSplashDialogFragment.class.getSimpleName());
    }

    private void handlePushMsg() {
        // Cleared before the login check, so it happens for logged-out users too.
        GeTuiManager.clearHwBadgeNum(BizApplication.getInstance());
        if (!LoginController.isLogin()) {
            AliLogManager.loge(TAG, "isLogin false");
            return;
        }
        // Nothing is routed for a logged-out user or an intent without this extra.
        String type = getIntent().getStringExtra("pushTriggerType");
        AliLogManager.loge(TAG, "pushTriggerType " + type);
        if (TextUtils.isEmpty(type))
            return;
        handlePushMsgSkip(type, getIntent().getStringExtra("skipUrl"));
    }

    private void handlePushMsgSkip(String type, String skipUrl) {
        AliLogManager.loge(TAG, "handlePushMsgSkip pushTriggerType " + type + " skipUrl " + skipUrl);
        // Type "1" opens the message center with 2 and "2" with 1, while "3" and "4" pass their
        // own number; "5" opens skipUrl in a web view; any other value does nothing.
        switch (type) {
            case "1":
                UserMessageCenterActivity.start(MainActivity.this, 2);
                break;
            case "2":
                UserMessageCenterActivity.start(MainActivity.this, 1);
                break;
            case "3":
                UserMessageCenterActivity.start(MainActivity.this, 3);
                break;
            case "4":
                UserMessageCenterActivity.start(MainActivity.this, 4);
                break;
            case "5":
                // 无跳转链接，不处理
                if (TextUtils.isEmpty(skipUrl))
                    return;
                BizWebViewActivity.start(MainActivity.this, skipUrl);
                break;
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, including the first one after onCreate.
        DeeplinkManager.setImmediate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
        // unregisterReceiver throws when the receiver is not registered; the error is only printed
        // so destruction goes on.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Leaves the exercise info show type at 1 once the main screen is gone.
        ExerciseInfoDataHelper.getInstance().setExerciseInfoShowType(1);
    }

    /**
     * Posted by the receiver; type holds KEY_HOME, KEY_SCREEN or USER_PRESENT.
     */
    public static class KeyCodeEvent {
        public String type;
    }

    /**
     * Created on the first loading event and reused for later ones.
     */
    private TextRoundProgressDialog loadingDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LogoutEvent event) {
        // The check keeps repeated logout events from logging out more than once.
        if (LoginController.isLogin()) {
            LoginController.logout(MainActivity.this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LogoutEventNow event) {
        // Removes the local avatar file at getAvatarLocalPath.
        FileManager.deleteDir(new File(getAvatarLocalPath()));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LoadingEvent event) {
        if (event.isLoading) {
            if (loadingDialog == null) {
                loadingDialog = new TextRoundProgressDialog();
            }
            // isAdded stops a second show; isStateSaved stops a show after onSaveInstanceState,
            // which would throw. A skipped show is not retried later.
            if (!loadingDialog.isAdded() && !getSupportFragmentManager().isStateSaved()) {
                loadingDialog.show(getSupportFragmentManager(), TextRoundProgressDialog.class.getSimpleName());
                // Commits the show at once so isAdded is true for the next loading event.
                getSupportFragmentManager().executePendingTransactions();
            }

        } else {
            if (loadingDialog != null) {
                // Allows state loss so hiding still works after state is saved; the instance is
                // kept for reuse.
                loadingDialog.dismissAllowingStateLoss();
            }
        }
    }

    public static String getAvatarLocalPath() {
        // For example the avatar folder under the app's external files dir, plus "/local.jpg".
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), "avatar") + File.separator + "local.jpg";
    }


    /**
     * No threadMode is given, so EventBus calls this on the posting thread.
     */
    @Subscribe
    public void onEvent(GeTuiIntentService.GeTuiPushMsgEvent event) {
        AliLogManager.loge(TAG, "GeTuiPushMsgEvent payload " + event.payload);
        if (TextUtils.isEmpty(event.payload))
            return;

        // A payload that does not parse to a model ends handling here.
        GeTuiIntentService.GeTuiPushMsgModel pushMsgModel = GsonManager.fromJson(event.payload, GeTuiIntentService.GeTuiPushMsgModel.class);
        if (pushMsgModel == null)
            return;
        // 主进程正在运行，不处理跳转
        if (BizCache.getInstance().isMainProcessRunning()) {
            AliLogManager.loge(TAG, "GeTuiPushMsgEvent isMainProcessRunning");
            return;
        }

        // webUrl takes the place of the skipUrl intent extra, so type "5" opens it.
        handlePushMsgSkip(pushMsgModel.pushTriggerType, pushMsgModel.webUrl);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracking hook run before the broadcast is handled.
            VdsAgent.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {//表示按了 home 键 或通过最近任务列表切换
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other reasons for closing system dialogs are ignored, so only a home press is
                // posted.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    KeyCodeEvent event = new KeyCodeEvent();
                    event.type = KEY_HOME;
                    EventBusManager.post(event);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {//表示锁屏
                KeyCodeEvent event = new KeyCodeEvent();
                event.type = KEY_SCREEN;
                EventBusManager.post(event);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {//解锁后
                KeyCodeEvent event = new KeyCodeEvent();
                event.type = USER_PRESENT;
                EventBusManager.post(event);
            }
        }
    };
}
