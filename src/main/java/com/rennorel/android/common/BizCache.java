/*
 * Keeps process-wide business state in one lazily created singleton: a pattern-skip flag, a
 * mirroring flag, a main-process flag, a channel code and the login model. Only the creation of
 * the instance is guarded by a lock; the accessors read and write plain fields.
 */
package com.rennorel.android.common;

import android.text.TextUtils;

import com.rennorel.android.biz.login.model.LoginModel;

/**
 * 业务层缓存数据
 */
public class BizCache {

    /**
     * volatile is required by the double-checked locking below, so that no thread sees a reference
     * to a partly constructed instance.
     */
    private static volatile BizCache sInstance = null;

    // 进入舞房等页面需要关注服务端动作类型编码是否进行跳过逻辑
    private boolean enablePutPatternSkip;

    // 乐播模式是否开启
    private boolean isLeboMirror;
    // 渠道号，通过getTvChannel转换为渠道名称
    private String tvChannel;
    // 登录块信息
    private LoginModel loginModel;

    private boolean isMainProcessRunning;

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both passed the outer check from each creating an instance.
     */
    public static BizCache getInstance() {
        if (sInstance == null) {
            synchronized (BizCache.class) {
                if (sInstance == null) {
                    sInstance = new BizCache();
                }
            }
        }
        return sInstance;
    }

    public void setEnablePutPatternSkip(boolean pEnablePutPatternSkip) {
        this.enablePutPatternSkip = pEnablePutPatternSkip;
    }

    public boolean isEnablePutPatternSkip() {
        return enablePutPatternSkip;
    }

    public void setLeboMirror(boolean pIsLeboMirror) {
        this.isLeboMirror = pIsLeboMirror;
    }

    public boolean isLeboMirror() {
        return isLeboMirror;
    }

    public void setTvChannel(String pTvChannel) {
        this.tvChannel = pTvChannel;
    }

    /**
     * Null or empty gives "". Each known code maps to its label and any other non-empty code gives
     * the "未知" label: "6003" gives its name, while "7000" gives "未知".
     */
    public String getTvChannel() {
        String channel;
        if (TextUtils.isEmpty(tvChannel)) {
            channel = "";
        } else {
            // 渠道号，例如(6000:雷鸟，6001：当贝，6002：欢视，6003：海信，6004：小米tv，6005：沙发管家)
            if ("6000".equals(tvChannel)) {
                channel = "雷鸟";
            } else if ("6001".equals(tvChannel)) {
                channel = "当贝";
            } else if ("6002".equals(tvChannel)) {
                channel = "欢视";
            } else if ("6003".equals(tvChannel)) {
                channel = "海信";
            } else if ("6004".equals(tvChannel)) {
                channel = "小米tv";
            } else if ("6005".equals(tvChannel)) {
                channel = "沙发管家";
            } else {
                channel = "未知";
            }
        }
        return channel;
    }

    public LoginModel getLoginModel() {
        return loginModel;
    }

    public void setLoginModel(LoginModel loginModel) {
        this.loginModel = loginModel;
    }

    public void setMainProcessRunning(boolean isMainProcessRunning) {
        this.isMainProcessRunning = isMainProcessRunning;
    }

    public boolean isMainProcessRunning() {
        return isMainProcessRunning;
    }
}
