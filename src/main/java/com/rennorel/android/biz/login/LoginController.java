/*
 * Keeps the signed-in user's token and profile in shared preferences through SPManager, and runs
 * one-click sign-in, the route taken after sign-in, the avatar re-upload and logout. Getters read
 * with the defaults "", 0 or false, so a missing key means logged out or not set, and floats are
 * stored as strings. oneClickLogin gets a carrier token from the SDK and passes it to
 * requestOneClickLogin. That call either binds a phone number through bindPhoneSuccess, or signs
 * in through loginSuccess, which saves the user, starts the login-only services and posts a sticky
 * event, and then continues to processVerify. logout undoes all of this and relaunches the app.
 */
package com.rennorel.android.biz.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.me.UploadConfigModel;
import com.rennorel.android.biz.me.UploadFilePathModel;
import com.rennorel.android.biz.me.UserInfoEditActivity;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizSPConstants;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.aliyun.PhoneNumberAuthManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.upload.CloudUploadListener;
import com.rennorel.android.download.upload.CloudUploadManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.robust.Robust;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 登录状态：token、用户信息、新手标记等保存在 SharedPreferences（BizSPConstants.SP_NAME_DEFAULT）中，
 * 以及登录后的流程：完善资料 → 舞蹈偏好（首次登录且开启快速激活）→ 首页。
 */
public class LoginController {

    private static final String TAG = "LoginController";

    private static final String KEY_TOKEN = "login_token";
    private static final String KEY_UUID = "login_uuid";
    private static final String KEY_USER_ID = "login_user_id";
    private static final String KEY_RENNOREL_ID = "login_rennorel_id";
    private static final String KEY_PHONE_NUM = "login_phone_num";
    private static final String KEY_USER_NAME = "login_user_name";
    private static final String KEY_AVATAR = "login_avatar";
    private static final String KEY_GENDER = "login_gender";
    private static final String KEY_AGE = "login_age";
    private static final String KEY_HEIGHT = "login_height";
    private static final String KEY_WEIGHT = "login_weight";
    private static final String KEY_NOVICE = "login_novice";
    private static final String KEY_NOVICE_COURSE_COMPLETE = "login_novice_course_complete";
    private static final String KEY_FIRST_TIME_LOGIN = "login_first_time_login";
    private static final String KEY_VIP_COACH_NAME = "login_vip_coach_name";
    private static final String KEY_COACH_IMAGE_URL = "login_coach_image_url";

    /**
     * Every KEY_ constant above is listed here, and logout removes exactly these keys. A key added
     * without being listed would survive logout and carry over into the next account.
     */
    private static final String[] LOGIN_KEYS = {KEY_TOKEN, KEY_UUID, KEY_USER_ID, KEY_RENNOREL_ID,
            KEY_PHONE_NUM, KEY_USER_NAME, KEY_AVATAR, KEY_GENDER, KEY_AGE, KEY_HEIGHT, KEY_WEIGHT,
            KEY_NOVICE, KEY_NOVICE_COURSE_COMPLETE, KEY_FIRST_TIME_LOGIN, KEY_VIP_COACH_NAME,
            KEY_COACH_IMAGE_URL};

    /**
     * The sticky LoginSuccessEvent of this login, removed again on logout.
     */
    private static EventBusEvents.LoginSuccessEvent sLoginSuccessEvent;

    /************************************************************* 登录状态 */

    public static boolean isLogin() {
        // getString defaults to "", and putString stores a null value as "". So a token that was
        // never written, was removed, or was saved as null all read as logged out.
        return !TextUtils.isEmpty(getToken());
    }

    public static String getToken() {
        return getString(KEY_TOKEN);
    }

    public static String getUUID() {
        return getString(KEY_UUID);
    }

    public static String getUserId() {
        return getString(KEY_USER_ID);
    }

    public static String getRennoRelId() {
        return getString(KEY_RENNOREL_ID);
    }

    public static void setRennoRelId(String rennorelId) {
        putString(KEY_RENNOREL_ID, rennorelId);
    }

    public static String getPhoneNum() {
        return getString(KEY_PHONE_NUM);
    }

    public static boolean hasMobile() {
        return !TextUtils.isEmpty(getPhoneNum());
    }

    public static String getUserName() {
        return getString(KEY_USER_NAME);
    }

    public static void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    public static String getAvatar() {
        return getString(KEY_AVATAR);
    }

    public static void setAvatar(String avatar) {
        putString(KEY_AVATAR, avatar);
    }

    /**
     * 本地头像（裁剪结果）
     */
    public static String getAvatarLocalPath() {
        return MainActivity.getAvatarLocalPath();
    }

    /**
     * 1：男 2：女，0：未设置
     */
    public static int getGender() {
        // The default 0 is also the "not set" value. A fresh install and a user who skipped gender
        // both make isNeedUserInfoSetting true.
        return SPManager.getInstance().getInt(context(), KEY_GENDER, 0);
    }

    public static void setGender(int gender) {
        SPManager.getInstance().putInt(context(), KEY_GENDER, gender);
    }

    public static int getAge() {
        return SPManager.getInstance().getInt(context(), KEY_AGE, 0);
    }

    public static void setAge(int age) {
        SPManager.getInstance().putInt(context(), KEY_AGE, age);
    }

    /**
     * 身高（cm），0：未设置
     */
    public static float getHeight() {
        // The height is stored as a string by putFloat and parsed back by getFloat. A missing or
        // unparsable value reads as 0, which means not set.
        return getFloat(KEY_HEIGHT);
    }

    public static void setHeight(float height) {
        putFloat(KEY_HEIGHT, height);
    }

    /**
     * 体重（kg），0：未设置
     */
    public static float getWeight() {
        return getFloat(KEY_WEIGHT);
    }

    public static void setWeight(float weight) {
        putFloat(KEY_WEIGHT, weight);
    }

    public static boolean isNovice() {
        return SPManager.getInstance().getBoolean(context(), KEY_NOVICE, false);
    }

    public static void setNovice(boolean novice) {
        SPManager.getInstance().putBoolean(context(), KEY_NOVICE, novice);
    }

    public static void setNoviceCourseComplete(boolean noviceCourseComplete) {
        SPManager.getInstance().putBoolean(context(), KEY_NOVICE_COURSE_COMPLETE, noviceCourseComplete);
    }

    public static String getVipCoachName() {
        return getString(KEY_VIP_COACH_NAME);
    }

    public static void setVipCoachName(String vipCoachName) {
        putString(KEY_VIP_COACH_NAME, vipCoachName);
    }

    public static String getCoachImageUrl() {
        return getString(KEY_COACH_IMAGE_URL);
    }

    public static void setCoachImageUrl(String coachImageUrl) {
        putString(KEY_COACH_IMAGE_URL, coachImageUrl);
    }

    /**
     * 本次登录是否是该用户的第一次登录（新用户），走完首次流程后清除
     */
    public static boolean isFirstTimeLogin() {
        return SPManager.getInstance().getBoolean(context(), KEY_FIRST_TIME_LOGIN, false);
    }

    /**
     * 性别或年龄还没有填写，需要先完善个人信息
     */
    public static boolean isNeedUserInfoSetting() {
        // Only gender and age decide this; a height or weight of 0 does not. For example, gender 2
        // with age 0 gives true, and processVerify then opens LoginUserInfoEditActivity.
        return getGender() <= 0 || getAge() <= 0;
    }

    /************************************************************* 登录流程 */

    /**
     * 一键登录（未登录时登录，已登录时绑定手机号）：先由运营商一键登录 SDK 取得本机号码的登录 token，
     * 再交给 user/oneClickLogin；返回的用户信息存入登录状态，登录后由 processVerify 决定下一步。
     */
    public static void oneClickLogin(final Context context) {
        // The application context is used only for SDK setup and for the failure toast. The
        // caller's context still goes to getLoginToken and requestOneClickLogin, because
        // navigation later needs it to be an Activity.
        final Context appContext = context.getApplicationContext();
        // 未登录时第三方 SDK 还没有初始化，一键登录 SDK 在这里先设置好
        PhoneNumberAuthManager.getInstance().init(appContext);
        final PhoneNumberAuthHelper authHelper = PhoneNumberAuthHelper.getInstance(appContext, null);
        authHelper.setAuthListener(new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                TokenRet tokenRet = TokenRet.fromJson(result);
                // 600001 只是授权页已唤起，600000 才带着 token
                if (tokenRet == null || !ResultCode.CODE_SUCCESS.equals(tokenRet.getCode())) {
                    return;
                }
                // The SDK page is closed only once a usable token has arrived, and the token is
                // then exchanged with the server.
                authHelper.quitLoginPage();
                requestOneClickLogin(context, tokenRet.getToken());
            }

            @Override
            public void onTokenFailed(String result) {
                LogHelper.i(TAG, "oneClickLogin onTokenFailed " + result);
                authHelper.quitLoginPage();
                // The SDK's own message is shown when the result parses and has a non-empty
                // message; otherwise the fixed text is shown.
                TokenRet tokenRet = TokenRet.fromJson(result);
                ToastManager.show(appContext, tokenRet == null || TextUtils.isEmpty(tokenRet.getMsg())
                        ? "一键登录失败" : tokenRet.getMsg());
            }
        });
        // 5000 is passed as the timeout. The outcome arrives only through the listener, so that
        // listener must be set before this call.
        authHelper.getLoginToken(context, 5000);
    }

    private static void requestOneClickLogin(final Context context, String accessToken) {
        // This is read before the request goes out. A user who was already logged in is binding a
        // phone number, not signing in, and once the response is saved both cases would look
        // logged in.
        final boolean wasLogin = isLogin();
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("accessToken", accessToken);
        BizRequest.getInstance().oneClickLogin(params, new RequestListener<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(BaseModel<LoginModel> model) {
                // A null or illegal response is only logged, with no toast, no save and no
                // navigation, so the stored state is left unchanged.
                if (ObjectHelper.isIllegal(model) || model.isIllegal() || ObjectHelper.isIllegal(model.data)) {
                    LogHelper.i(TAG, "oneClickLogin illegal " + model);
                    return;
                }
                if (wasLogin) {
                    bindPhoneSuccess(context, model.data);
                    return;
                }
                loginSuccess(model.data);
                // The user is saved and the services started even when the context is not an
                // Activity. Only navigation is skipped, because processVerify must start from an
                // Activity and finish it.
                if (!(context instanceof Activity)) {
                    return;
                }
                // 下一步（快速激活、首页 tab 策略）取决于该用户的实验配置，先拉取再决定
                Robust.getInstance().getRobustDataImmediate(new Robust.GetRobustDataImmediateCallback() {
                    @Override
                    public void onSuccess() {
                        // Both callbacks go on to processVerify, so a failed config fetch does not
                        // block sign-in. canRapidActivation then answers from whatever
                        // RobustParser already holds.
                        processVerify((Activity) context);
                    }

                    @Override
                    public void onFailure() {
                        processVerify((Activity) context);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                LogHelper.i(TAG, "oneClickLogin onFailure " + e);
            }
        });
    }

    /**
     * 绑定手机号：保存返回的账号信息；账号资料不全时从身高体重开始完善
     */
    private static void bindPhoneSuccess(Context context, LoginModel model) {
        saveLoginModel(model);
        ToastManager.show(context, "手机号绑定成功");
        // The event is sticky, so pages that register later still receive the updated user info.
        EventBusManager.postSticky(new EventBusEvents.UserInfoUpdateEvent());
        if (isNeedUserInfoSetting()) {
            // Unlike processVerify, this opens the edit page without finishing the current one.
            LoginUserInfoEditActivity.start(context, LoginUserInfoEditActivity.SOURCE_BIND_PHONE_NUMBER);
        }
    }

    /**
     * 登录或完善资料之后的下一步：资料未完善 → 完善个人信息；首次登录且开启快速激活 → 舞蹈偏好选择；
     * 否则进入首页。个人中心的资料编辑页只需关闭。
     */
    public static void processVerify(Activity activity) {
        // With no activity or no login there is nothing to route, so a call arriving after logout
        // cannot navigate.
        if (activity == null || !isLogin()) {
            return;
        }
        if (activity instanceof UserInfoEditActivity) {
            activity.finish();
            return;
        }
        if (isNeedUserInfoSetting()) {
            // When the user is already on the edit page, it stays open instead of starting itself
            // again.
            if (!(activity instanceof LoginUserInfoEditActivity)) {
                // 非绑定手机来源：先设置性别年龄
                LoginUserInfoEditActivity.start(activity, "login");
                activity.finish();
            }
            return;
        }
        // The first-time flag is cleared only after a destination is chosen; the
        // incomplete-profile branch returns first and keeps it. Example: a new user with age 0 is
        // sent to the edit page with the flag still set. After setting the age, the next call
        // opens UserDancePreferenceActivity if canRapidActivation is true, and then the flag
        // becomes false.
        if (isFirstTimeLogin() && RobustParser.getInstance().canRapidActivation()) {
            UserDancePreferenceActivity.start(activity, UserDancePreferenceActivity.class);
        } else {
            MainActivity.start(activity, MainActivity.class);
        }
        SPManager.getInstance().putBoolean(context(), KEY_FIRST_TIME_LOGIN, false);
        activity.finish();
    }

    /**
     * 服务端没有头像时，把本地保存的头像重新上传并写回用户信息
     */
    public static void reUploadAvatar() {
        final String filePath = getAvatarLocalPath();
        // Without a local cropped avatar there is nothing to upload, and no request is made.
        if (!new File(filePath).exists()) {
            return;
        }
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // This asks for a single upload slot, and only files.get(0) is used.
        params.put("type", "1");
        params.put("fileCount", "1");
        BizRequest.getInstance().getUploadConfig(params, new RequestListener<BaseModel<UploadConfigModel>>() {
            @Override
            public void onResponse(BaseModel<UploadConfigModel> model) {
                if (ObjectHelper.isIllegal(model) || model.isIllegal() || ObjectHelper.isIllegal(model.data)) {
                    return;
                }
                List<UploadFilePathModel> files = model.data.files;
                if (ObjectHelper.isIllegal(files)) {
                    return;
                }
                final UploadFilePathModel uploadFilePathModel = files.get(0);
                CloudUploadManager cloudUploadManager = new CloudUploadManager(uploadFilePathModel, filePath);
                cloudUploadManager.setListener(new CloudUploadListener() {
                    @Override
                    public void onUploadBegin() {
                    }

                    @Override
                    public void onUploadSuccess() {
                        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
                        // The server is sent the slot's built URL, but the stored avatar comes
                        // from the avatarUrl in the server's reply.
                        map.put("imageUrl", uploadFilePathModel.buildUrl());
                        BizRequest.getInstance().modifyUserInfo(map, new RequestListener<BaseModel<LoginModel>>() {
                            @Override
                            public void onResponse(BaseModel<LoginModel> result) {
                                if (ObjectHelper.isIllegal(result) || result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                                    return;
                                }
                                setAvatar(result.data.avatarUrl);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                            }
                        });
                    }

                    @Override
                    public void onUploadFailure() {
                    }
                });
                cloudUploadManager.processUploadLogic();
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * 退出登录：清除登录状态，通知各页面（LogoutEventNow 删除本地头像），回到应用入口
     */
    public static void logout(Context context) {
        for (String key : LOGIN_KEYS) {
            // Each login key is removed from the default preferences file, leaving other
            // preferences in place.
            SPManager.getInstance().remove(context(), BizSPConstants.SP_NAME_DEFAULT, key);
        }
        BizCache.getInstance().setLoginModel(null);
        // 实验数据跟随用户，登录时再以新用户初始化
        Robust.getInstance().release();
        // The exact instance posted by loginSuccess is removed, and the field is cleared so a
        // second logout skips this step.
        if (sLoginSuccessEvent != null) {
            EventBusManager.removeSticky(sLoginSuccessEvent);
            sLoginSuccessEvent = null;
        }
        // This is posted non-sticky, so only subscribers registered right now receive it.
        EventBusManager.post(new EventBusEvents.LogoutEventNow());

        // With a null context the state is still cleared, but the app is not relaunched.
        if (context != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                // NEW_TASK lets a non-Activity context start the entry screen. CLEAR_TASK drops
                // the existing back stack, so no logged-in page stays beneath it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 保存登录返回的用户信息，启动登录后才初始化的 SDK，并通知各页面登录成功
     */
    private static void loginSuccess(LoginModel model) {
        saveLoginModel(model);
        // This runs after the new token has been stored.
        BizRequest.getInstance().refresh();

        // This reads getUUID and getToken, so it has to follow saveLoginModel.
        initLoginServices();

        // The instance is kept so that logout can remove this exact sticky event.
        sLoginSuccessEvent = new EventBusEvents.LoginSuccessEvent();
        EventBusManager.postSticky(sLoginSuccessEvent);
    }

    /**
     * 只为已登录用户启动的服务：第三方 SDK 与 AB 实验配置（已登录启动时由启动页调用，登录成功时由 loginSuccess 调用）
     */
    static void initLoginServices() {
        BizApplication.initThirdPartySDK(BizApplication.getInstance());
        // The experiment data is bound to the stored uuid and token of the current user.
        Robust.getInstance().init(BizApplication.getInstance(), getUUID(), getToken());
    }

    private static void saveLoginModel(LoginModel model) {
        putString(KEY_TOKEN, model.token);
        putString(KEY_UUID, model.uuid);
        // The numeric id is stored as text; for example, 10001 becomes "10001".
        putString(KEY_USER_ID, String.valueOf(model.userId));
        putString(KEY_RENNOREL_ID, model.rennorelId);
        putString(KEY_PHONE_NUM, model.phoneNum);
        putString(KEY_USER_NAME, model.getUserName());
        putString(KEY_AVATAR, model.avatarUrl);
        setGender(model.gender);
        setAge(model.age);
        setHeight(model.height);
        setWeight(model.weight);
        setNovice(model.novice);
        setNoviceCourseComplete(model.noviceCourseComplete);
        // This is overwritten on every save, so a bind response carrying false also clears a
        // pending first-time flow.
        SPManager.getInstance().putBoolean(context(), KEY_FIRST_TIME_LOGIN, model.firstTimeLogin);
        // The coach fields are written only when both the coach and its portrait are present;
        // otherwise the values from an earlier save remain.
        if (model.vipCoach != null && model.vipCoach.portraitImage != null) {
            setVipCoachName(model.vipCoach.coachName);
            setCoachImageUrl(model.vipCoach.portraitImage.url);
        }
        // This also updates the in-memory copy, which logout resets to null.
        BizCache.getInstance().setLoginModel(model);
    }

    private static Context context() {
        return BizApplication.getInstance();
    }

    private static String getString(String key) {
        return SPManager.getInstance().getString(context(), key, "");
    }

    private static void putString(String key, String value) {
        // A null is stored as "", which reads the same as an absent key.
        SPManager.getInstance().putString(context(), key, value == null ? "" : value);
    }

    private static float getFloat(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            // Examples: "172.5" gives 172.5f, "" returns 0 above, and "abc" throws
            // NumberFormatException and gives 0.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void putFloat(String key, float value) {
        // For example, 65f is stored as "65.0", which getFloat parses back to 65.0f.
        putString(key, String.valueOf(value));
    }
}
