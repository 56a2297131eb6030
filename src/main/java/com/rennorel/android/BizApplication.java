/*
 * Initialises the app's SDKs at most once per process. attachBaseContext sets up MSA first;
 * onCreate records the singleton, syncs the debug flag, gives secondary API 28+ processes their
 * own WebView directory, and starts initThirdPartySDK for a logged-in user. That method guards a
 * one-thread background setup with two static flags and notifies listeners when it ends.
 */
package com.rennorel.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.ChannelManager;
import com.rennorel.android.core.CrashManager;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.HuanxinManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.aliyun.PhoneNumberAuthManager;
import com.rennorel.android.core.getui.GeTuiManager;
import com.rennorel.android.core.msa.MSAManager;
import com.rennorel.android.router.RouterManager;
import com.rennorel.android.skeleton.SkeletonManager;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
import com.rennorel.android.thirdparty.deeplink.MiddleActivity;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.deeplink.DeeplinkCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BizApplication extends Application {

    private static final String TAG = BizApplication.class.getSimpleName();

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static BizApplication mInstance;

    public static BizApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        AppManager.syncIsDebug(this);

        int pid = android.os.Process.myPid();
        LogHelper.i(TAG, "onCreate pid " + pid);
        // From API 28, WebView won't share a data directory between an app's processes, so each
        // non-main process gets its own suffix and skips SDK setup; below API 28 every process
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String myProcessName = getProcessName(this);
            LogHelper.i(TAG, "getProcessName " + myProcessName);
            if (!"com.rennorel.android".equals(myProcessName)) {
                WebView.setDataDirectorySuffix(myProcessName);
                return;
            }
        }
        // SDK setup is deferred when no user is logged in; it can be started later through
        // initThirdPartySDK.
        if (LoginController.isLogin()){
            initThirdPartySDK(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Called before onCreate, so MSAManager is initialised ahead of everything in onCreate.
        super.attachBaseContext(base);
        MSAManager.getInstance().init(this);
    }

    /**
     * Matches this process's pid against the running app processes; returns null for a null
     * context or when nothing matches.
     */
    public String getProcessName(Context cxt) {
        if (cxt == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Set once the background setup has finished and never cleared, so later initThirdPartySDK
     * calls return at once.
     */
    private static AtomicBoolean thirdPartySDKInitComplete = new AtomicBoolean(false);
    /**
     * True while the background setup is running, so a second call made meanwhile returns without
     * queuing it again.
     */
    private static AtomicBoolean thirdPartySDKInitProcessing = new AtomicBoolean(false);

    private static final List<ThirdPartySDKInitListener> thirdPartySDKInitListenerList = new ArrayList<>();

    /**
     * 初始化第三方SDK
     */
    public static void initThirdPartySDK(final Application context) {
        if (thirdPartySDKInitComplete.get()) {
            LogHelper.i(TAG, "initThirdPartySDK thirdPartySDKInitComplete true");
            return;
        }
        if (thirdPartySDKInitProcessing.get()) {
            LogHelper.i(TAG, "initThirdPartySDK thirdPartySDKInitProcessing true");
            return;
        }
        thirdPartySDKInitProcessing.set(true);
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                LogHelper.i(TAG, "initThirdPartySDK thirdPartySDKInit run");
                /**- ----------------- 初始化第三方SDK Start ----------------*/
                AliLogManager.init(context);
                GeTuiManager.init(context);
                CrashManager.init(context, AppManager.isDebug());
                DownloadManager.init(context);
                WechatManager.getInstance().init(context);
                PhoneNumberAuthManager.getInstance().init(context);
                DeeplinkManager.init(context, AppManager.isDebug(), MiddleActivity.class.getName());
                SkeletonManager.init(context);
                RouterManager.init(context, AppManager.isDebug());
                // The MD5 of the current time in milliseconds, as a decimal string, is stored as a
                // new session id each time setup runs.
                String sessionId = MD5Utils.getMd5Value(String.valueOf(System.currentTimeMillis()));
                SPManager.getInstance().putString(context, "app_session_id", sessionId);
                /**- ----------------- 初始化第三方SDK End -------------------*/
                thirdPartySDKInitComplete.set(true);
                thirdPartySDKInitProcessing.set(false);
                // Listeners run on the background thread, not the caller's.
                for (ThirdPartySDKInitListener thirdPartySDKInitListener : thirdPartySDKInitListenerList) {
                    thirdPartySDKInitListener.onComplete();
                }
            }
        });

        // This start and the HuanxinManager setup run on the calling thread at once, not after the
        // background setup.
        GrowingIO.startWithConfiguration(context, new Configuration()
                .trackAllFragments()
                .setTestMode(AppManager.isDebug())
                .setDebugMode(AppManager.isDebug())
                .setChannel(ChannelManager.getChannel(context))
                .setDeeplinkCallback(new DeeplinkCallback() {
                    // Deeplink parameters reported here are ignored.
                    @Override
                    public void onReceive(Map<String, String> params, int error, long processTime) {
                    }
                }));

        HuanxinManager.getInstance().init(context, AppManager.isDebug());
    }

    /**
     * 添加第三方SDK初始化监听
     */
    public static void addThirdPartySDKInitListener(ThirdPartySDKInitListener listener) {
        thirdPartySDKInitListenerList.add(listener);
        // A listener added after setup has finished is called at once on the caller's thread; it
        // also stays in the list.
        if (isThirdPartySDKInitComplete()) {
            listener.onComplete();
        }
    }

    /**
     * 移除第三方SDK初始化监听
     */
    public static void removeThirdPartySDKInitListener(ThirdPartySDKInitListener listener) {
        // Removes the first equal entry; a listener added twice needs two removals.
        thirdPartySDKInitListenerList.remove(listener);
    }

    public static boolean isThirdPartySDKInitComplete() {
        return thirdPartySDKInitComplete.get();
    }

    public interface ThirdPartySDKInitListener {
        void onComplete();
    }
}
