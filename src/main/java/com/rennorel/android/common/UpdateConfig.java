/*
 * Holds the settings for downloading and installing an app update APK and carries them between
 * Android components as a Parcelable. The constructor fills in a default download directory and
 * file-provider authority. Setting the update info derives a default APK file name from the
 * download URL. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them; the FragmentManager is not parcelled.
 */
package com.rennorel.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.FragmentManager;

import com.rennorel.android.BizApplication;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.MD5Utils;

import java.io.File;

public class UpdateConfig implements Parcelable {

    public final static String DEFAULT_NOTIFICATION_CHANNEL_ID = "123";
    public final static int DEFAULT_NOTIFICATION_ID = 123;
    public final static String DOWNLOAD_APK_FILE_NAME_COMMON_START = "app_udapte_";  //下载apk文件名的开始部分

    private UpdateAppInfo mUpdateAppInfo;//更新应用信息
    private String mPath;  //保存下载的新版本应用
    private String mFilename;  //目标命名文件名(一般不需要配置)
    private boolean isShowNotification = true;  //是否显示下载进度Notification
    private boolean isAutoInstallApk = true; //是否安装Apk
    private String mNotificationChannelId;  //安卓8.0以上请求必须为Notification传渠道ID
    private String mNotificationChannelName; //安卓8.0以上请求传的渠道id的名字
    /**
     * Not written to the Parcel, so a copy rebuilt through CREATOR always has this as null and it
     * must be set again.
     */
    private FragmentManager mFragmentManager;
    private int mNotificationId = DEFAULT_NOTIFICATION_ID; //自定义更新通知Notification的ID值， 默认是 DEFAULT_NOTIFICATION_ID
    private int mNotificationIcon;//自定义更新通知Notification的图标
    private String mAuthority; //自定义provider的authority

    public UpdateConfig() {
        // The path is stored with a trailing separator, after the directory that FileManager
        // returns for this application.
        setPath(FileManager.getUpdateAppFilePath(BizApplication.getInstance()) + File.separator);
        setAuthority("com.rennorel.android.fileProvider");
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public UpdateAppInfo getUpdateAppInfo() {
        return mUpdateAppInfo;
    }

    /**
     * The file name is replaced only when the info has a non-empty appUrl, so a null info or an
     * empty URL keeps the previous name. A name set with setFilename before this call is
     * overwritten. The same URL always gives the same name, e.g. "app_udapte_" + md5(url) +
     * ".apk".
     */
    public void setUpdateAppInfo(UpdateAppInfo updateInfo) {
        this.mUpdateAppInfo = updateInfo;
        if (updateInfo != null && !TextUtils.isEmpty(updateInfo.appUrl)) {
            //默认下载文件名： 下载文件名的开始部分+下载地址的Md5+".apk"
            setFilename(DOWNLOAD_APK_FILE_NAME_COMMON_START + MD5Utils.getMd5Value(updateInfo.appUrl) + ".apk");
        }
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String file) {
        this.mFilename = file;
    }

    public boolean isShowNotification() {
        return isShowNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.isShowNotification = showNotification;
    }

    public String getNotificationChannelId() {
        return mNotificationChannelId;
    }

    public void setNotificationChannelId(String mNotificationChannelId) {
        this.mNotificationChannelId = mNotificationChannelId;
    }



    public String getNotificationChannelName() {
        return mNotificationChannelName;
    }

    public void setNotificationChannelName(String mNotificationChannelName) {
        this.mNotificationChannelName = mNotificationChannelName;
    }

    public void setNotificationId(int id) {
        this.mNotificationId = id;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationIcon(@DrawableRes int icon) {
        this.mNotificationIcon = icon;
    }

    public int getNotificationIcon() {
        return mNotificationIcon;
    }

    public boolean isAutoInstallApk() {
        return isAutoInstallApk;
    }

    public void setAutoInstallApk(boolean autoInstallApk) {
        isAutoInstallApk = autoInstallApk;
    }

    public String getAuthority() {
        return mAuthority;
    }

    public void setAuthority(String mAuthority) {
        this.mAuthority = mAuthority;
    }

    /**
     * Treats a version name as illegal when it is empty, has no dot, or has fewer than three
     * dot-separated parts. For example, "1.2" gives two parts and returns true, while "1.2.3"
     * returns false.
     */
    private boolean isVersionNameIllegal(String versionName) {

        if (TextUtils.isEmpty(versionName) || !versionName.contains(".")) {
            return true;
        }
        try {
            // String.split drops trailing empty parts, so "1.2." yields two parts and is illegal,
            // while "1..3" yields three parts and passes.
            String[] arr = versionName.split("\\.");

            if (arr == null || arr.length < 3) {
                return true;
            }
            return false;
        } catch (Exception e) {
            //代码内部发生异常，返回true
            return true;
        }

    }



    /**
     * Reads in the same order writeToParcel writes: info, path, file name, the two flags, icon,
     * id, channel id, channel name, authority. Any field added or reordered on one side must be
     * changed on the other, or the values are read into the wrong fields.
     */
    protected UpdateConfig(Parcel in) {
        // The cast works because writeToParcel stores the info through writeSerializable, so
        // UpdateAppInfo must be Serializable.
        mUpdateAppInfo = (UpdateAppInfo) in.readSerializable();
        mPath = in.readString();
        mFilename = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isShowNotification = in.readByte() != 0;
        isAutoInstallApk = in.readByte() != 0;
        mNotificationIcon = in.readInt();
        mNotificationId = in.readInt();
        mNotificationChannelId = in.readString();
        mNotificationChannelName = in.readString();
        mAuthority = in.readString();
    }

    public static final Creator<UpdateConfig> CREATOR = new Creator<UpdateConfig>() {
        @Override
        public UpdateConfig createFromParcel(Parcel in) {
            return new UpdateConfig(in);
        }

        @Override
        public UpdateConfig[] newArray(int size) {
            return new UpdateConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mUpdateAppInfo);
        dest.writeString(mPath);
        dest.writeString(mFilename);
        dest.writeByte((byte) (isShowNotification ? 1 : 0));
        dest.writeByte((byte) (isAutoInstallApk ? 1 : 0));
        dest.writeInt(mNotificationIcon);
        dest.writeInt(mNotificationId);
        dest.writeString(mNotificationChannelId);
        dest.writeString(mNotificationChannelName);
        dest.writeString(mAuthority);
    }



}
