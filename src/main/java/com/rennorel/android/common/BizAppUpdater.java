/*
 * Drives an in-app update from prompt to install. checkHasNewVersion shows the update dialog when
 * the config is valid; tapping update either opens an app market, when there is no package URL, or
 * asks for storage permission and then installs a cached package or downloads one first. During a
 * download, AppDownloadManager callbacks feed a notification and, for forced updates only, a
 * blocking progress dialog, and on finish the system package installer is launched. The download
 * manager, the dialog and the last progress value are shared across those callbacks.
 * releaseDownload stops an active download and cancels its notification.
 */
package com.rennorel.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.view.TextRoundProgressDialogV2;
import com.rennorel.android.biz.login.UpdateAppDialog;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.NotificationUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.download.AppDownloadManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * 应用更新控制类
 */
public class BizAppUpdater {

    private static final String TAG = "BizAppUpdater";

    /**
     * Used to start the installer and the app market; the installer intent carries
     * FLAG_ACTIVITY_NEW_TASK, so a non-Activity context also works there.
     */
    private final Context mContext;

    /**
     * Single source for the update info, fragment manager, download path and filename,
     * FileProvider authority and notification settings.
     */
    private final UpdateConfig mUpdateConfig;

    // AppDownloadManager是应用下载类
    private AppDownloadManager mAppDownloadManager;

    // 显示文字内容的下载进度框
    private TextRoundProgressDialogV2 mTextRoundProgressDialog;

    // 最后一次下载进度值
    private int mLastProgress = -1;

    public BizAppUpdater(@NonNull Context context, UpdateConfig updateConfig) {
        mContext = context;
        mUpdateConfig = updateConfig;
    }

    /**
     * Compares no versions itself: when the config lacks a context, fragment manager or update
     * info, it clears the update file location from FileManager instead of the configured path and
     * stops; otherwise it shows the dialog.
     */
    public void checkHasNewVersion() {
        if (isUpdateConfigIllegal()) {
            deleteDownloadedAppFile(FileManager.getUpdateAppFilePath(BizApplication.getInstance()));
            return;
        }
        showUpdateAppDialog(mUpdateConfig.getUpdateAppInfo());
    }

    private void showUpdateAppDialog(UpdateAppInfo updateAppInfo) {
        UpdateAppDialog updateAppDialog = new UpdateAppDialog();
        updateAppDialog.setUpdateAppInfo(updateAppInfo);
        updateAppDialog.setOnUpdateDialogOperaterCallback(
                new UpdateAppDialog.UpdateDialogOperaterCallback() {
                    @Override
                    public void onUpdateNowClick() {
                        handleUpdateApp();
                    }
                });
        updateAppDialog.show(
                mUpdateConfig.getFragmentManager(), UpdateAppDialog.class.getSimpleName());
    }

    // 更新应用（下载或跳转第三方应用市场）
    private void handleUpdateApp() {
        // Validity is checked again when the click arrives instead of relying on the check made
        // before the dialog was shown.
        if (isUpdateConfigIllegal()) {
            return;
        }
        final String appUrl = mUpdateConfig.getUpdateAppInfo().appUrl;
        // A null or empty URL means there is no direct package, so the user is sent to the market.
        if (TextUtils.isEmpty(appUrl)) {
            installByAppStore();
        } else {
            checkDownload(appUrl);
        }
    }

    /**
     * Path and name are joined without a separator, so the path must end with one: "/x/update/" +
     * "app.apk". A missing path or name makes the tap do nothing.
     */
    private void checkDownload(final String appDownloadUrl) {
        final String appDownloadPath = mUpdateConfig.getPath();
        final String appDownloadName = mUpdateConfig.getFilename();
        if (TextUtils.isEmpty(appDownloadPath) || TextUtils.isEmpty(appDownloadName)) {
            return;
        }
        // The permission result arrives later through the listener, and only the granted branch
        // touches files.
        AcpOptions options = new AcpOptions.Builder()
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .build();
        Acp.getInstance(BizApplication.getInstance()).
                request(options, new AcpListener() {
                    @Override
                    public void onGranted() {
                        // A file already at exactly path + name is installed directly, which skips
                        // the download.
                        if (checkIsFileAlreadyDownload(appDownloadPath, appDownloadName)) {
                            installBySelf(appDownloadPath + appDownloadName);
                        } else {
                            startDownloadApkFile(appDownloadUrl, appDownloadPath + appDownloadName);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        ToastManager.show(BizApplication.getInstance(), "获取权限失败，无法执行更新任务！");
                    }
                });
    }

    private void startDownloadApkFile(String downloadUrl, final String appDownloadFileAbsPath) {
        if (isUpdateConfigIllegal()) {
            return;
        }
        // Optional updates download in the background with only this toast. Forced updates get the
        // blocking dialog from showDownloadLoading instead.
        if (!mUpdateConfig.getUpdateAppInfo().isForceUpdate &&
                !TextUtils.isEmpty(mUpdateConfig.getUpdateAppInfo().appUrl)) {
            ToastManager.show(BizApplication.getInstance(),
                    "更新包后台下载中，下载完成后自动更新");
        }
        showDownloadLoading();
        mLastProgress = -1;
        // The manager takes a list, so the single config is wrapped. Each download creates a new
        // manager and replaces the previous reference.
        List<UpdateConfig> updateConfigList = Collections.singletonList(mUpdateConfig);
        mAppDownloadManager = new AppDownloadManager(updateConfigList);
        mAppDownloadManager.setListener(new AppDownloadManager.AppDownloadLister() {
            @Override
            public void onDownloadBegin() {
                AliLogManager.loge(TAG, "startDownloadApkFile connected");
                NotificationUtils.showStartNotification(
                        BizApplication.getInstance(), mUpdateConfig.getNotificationId(),
                        mUpdateConfig.getNotificationChannelId(), mUpdateConfig.getNotificationChannelName(),
                        mUpdateConfig.getNotificationIcon(), "版本更新", "正在获取下载数据...");
            }

            @Override
            public void onDownloadProgress(int progress) {
                AliLogManager.loge(TAG, "startDownloadApkFile progress " + progress);
                // Repeated values are dropped, so the dialog and notification change only when the
                // percentage does: reports 42, 42, 43 cause two updates. The notification's
                // maximum of 100 means progress is read as a percentage.
                if (mLastProgress != progress) {
                    mLastProgress = progress;
                    showDownloadLoadingProgress(progress);

                    String notificationDesc = "正在下载..." + progress + "%";
                    NotificationUtils.showProgressNotification(BizApplication.getInstance(),
                            mUpdateConfig.getNotificationId(), mUpdateConfig.getNotificationChannelId(),
                            mUpdateConfig.getNotificationIcon(), "版本更新", notificationDesc,
                            progress, 100);
                }
            }

            @Override
            public void onDownloadFinish(boolean isNewDownload) {
                AliLogManager.loge(TAG, "startDownloadApkFile completed");
                hideDownloadLoading();
                installBySelf(appDownloadFileAbsPath);
            }

            @Override
            public void onDownloadFailure(String throwableDesc) {
                AliLogManager.loge(TAG, "startDownloadApkFile error : " + throwableDesc);
                ToastManager.show(BizApplication.getInstance(), "更新包下载失败，请重试！");
                hideDownloadLoading();
            }
        });
        mAppDownloadManager.processDownloadLogic();
    }

    private void showDownloadLoading() {
        // Only forced updates show a dialog. A fresh instance is created each time, and the
        // reference is kept so that progress and hide can reach it.
        if (isUpdateConfigIllegal() || !mUpdateConfig.getUpdateAppInfo().isForceUpdate) {
            return;
        }
        mTextRoundProgressDialog = new TextRoundProgressDialogV2();
        if (!mTextRoundProgressDialog.isAdded()) {
            mTextRoundProgressDialog.show(
                    mUpdateConfig.getFragmentManager(),
                    TextRoundProgressDialogV2.class.getSimpleName());
        }
    }

    private void showDownloadLoadingProgress(int progress) {
        if (isUpdateConfigIllegal() || !mUpdateConfig.getUpdateAppInfo().isForceUpdate) {
            return;
        }
        // The reference stays null when no dialog was created, and a detached dialog is left
        // alone.
        if (mTextRoundProgressDialog == null || mTextRoundProgressDialog.isDetached()) {
            return;
        }
        if (mTextRoundProgressDialog.isAdded()) {
            mTextRoundProgressDialog.setProgress(progress);
        }
    }

    private void hideDownloadLoading() {
        if (isUpdateConfigIllegal() || !mUpdateConfig.getUpdateAppInfo().isForceUpdate) {
            return;
        }
        if (mTextRoundProgressDialog == null || mTextRoundProgressDialog.isDetached()) {
            return;
        }
        if (mTextRoundProgressDialog.isAdded()) {
            // Allowing state loss lets the dismissal go through even after the host has saved its
            // state, for example when the download ends while the app is in the background.
            mTextRoundProgressDialog.dismissAllowingStateLoss();
        }
    }

    // 通过自身APP完成更新
    private void installBySelf(String appDownloadFileAbsPath) {
        if (TextUtils.isEmpty(appDownloadFileAbsPath)) {
            return;
        }
        File file = new File(appDownloadFileAbsPath);
        if (!file.exists()) {
            ToastManager.show(BizApplication.getInstance(), "文件下载失败，请重试！");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(
                    BizApplication.getInstance(), mUpdateConfig.getAuthority(), file);
        } else {
            uri = Uri.fromFile(file);
        }
        // A null URI falls back to the app market instead of launching the installer.
        if (uri == null) {
            installByAppStore();
        } else {
            // The package archive MIME type routes the intent to the system installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    // 通过第三方应用市场完成更新
    private void installByAppStore() {
        AppManager.openApplicationMarket(mContext);
    }

    /**
     * True when the context or config is null, or when ObjectHelper.isIllegal rejects the fragment
     * manager or the update info. Nearly every entry point bails out on it.
     */
    private boolean isUpdateConfigIllegal() {
        return mContext == null
                || mUpdateConfig == null
                || ObjectHelper.isIllegal(mUpdateConfig.getFragmentManager())
                || ObjectHelper.isIllegal(mUpdateConfig.getUpdateAppInfo());
    }

    @Deprecated
    private boolean isVersionNameIllegal(String versionName) {
        // A name is illegal when it is empty, has no dot, or splits into fewer than three parts:
        // "1.2" is illegal and "1.2.3" is legal. "1.2." is also illegal, because split drops
        // trailing empty strings.
        if (TextUtils.isEmpty(versionName) || !versionName.contains(".")) {
            return true;
        }
        try {
            String[] versionCodes = versionName.split("\\.");
            return versionCodes.length < 3;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Lists the folder and compares each regular file's absolute path with folderPath + fileName.
     * A relative folder or a missing trailing separator therefore never matches.
     */
    private boolean checkIsFileAlreadyDownload(String folderPath, String fileName) {
        if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File mFileFolder = new File(folderPath);
        if (!mFileFolder.exists() || !mFileFolder.isDirectory()) {
            return false;
        }
        String cachePath = folderPath + fileName;
        File[] mFileCacheList = mFileFolder.listFiles();
        if (mFileCacheList == null || mFileCacheList.length == 0) {
            return false;
        }
        for (File file : mFileCacheList) {
            if (file != null && file.exists() && file.isFile()) {
                if (file.getAbsolutePath().equals(cachePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void deleteDownloadedAppFile(String appDownloadFilePath) {
        FileManager.deleteFileInDir(new File(appDownloadFilePath));
    }

    /**
     * Does nothing when no download was started or the config is invalid. Nulling the manager
     * makes a second call harmless.
     */
    public void releaseDownload(){
        if (isUpdateConfigIllegal()) {
            return;
        }
        if (mAppDownloadManager != null) {
            mAppDownloadManager.release();
            mAppDownloadManager = null;
            NotificationUtils.cancelNotification(
                    BizApplication.getInstance(), mUpdateConfig.getNotificationId());
        }
    }

    /**
     * Each Builder owns one UpdateConfig and build passes that same instance, so two updaters
     * built from one Builder share their config.
     */
    public static class Builder {
        private final UpdateConfig mConfig;

        public Builder() {
            mConfig = new UpdateConfig();
        }

        public Builder setUpdateAppInfo(UpdateAppInfo updateAppInfo) {
            mConfig.setUpdateAppInfo(updateAppInfo);
            return this;
        }

        public Builder setFragmentManager(FragmentManager fragmentManager) {
            mConfig.setFragmentManager(fragmentManager);
            return this;
        }

        public Builder setShowNotification(boolean isShowNotification) {
            mConfig.setShowNotification(isShowNotification);
            return this;
        }

        public Builder setNotificationId(int notificationId) {
            mConfig.setNotificationId(notificationId);
            return this;
        }

        public Builder setNotificationChannelId(String notificationChannelId) {
            mConfig.setNotificationChannelId(notificationChannelId);
            return this;
        }

        public Builder setNotificationChannelName(String notificationChannelName) {
            mConfig.setNotificationChannelName(notificationChannelName);
            return this;
        }

        public Builder setNotificationIcon(@DrawableRes int notificationIcon) {
            mConfig.setNotificationIcon(notificationIcon);
            return this;
        }

        public BizAppUpdater build(@NonNull Context context) {
            return new BizAppUpdater(context, mConfig);
        }
    }
}
