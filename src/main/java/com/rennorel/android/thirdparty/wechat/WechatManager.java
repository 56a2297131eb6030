/*
 * Holds the app's single IWXAPI and sends WeChat pay requests through it. init creates and
 * registers the API once; before it runs, getApi returns null and isWXAppInstalled returns false.
 * pay reports failure itself only when the request never leaves; otherwise the result arrives
 * later as a WXPayEvent from WXPayEntryActivity.
 */
package com.rennorel.android.thirdparty.wechat;

import android.content.Context;

import com.rennorel.android.biz.plan.model.WxPayModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat open SDK entry: registers the app and sends pay requests. Without the WeChat app the
 * request cannot be sent; the pay flow is then told at once (WXPayEvent with ERR_UNSUPPORT), so
 * it queries the order, which stays unpaid.
 */
public class WechatManager {

    private static final String TAG = "WechatManager";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile WechatManager mInstance;

    private IWXAPI mApi;

    public static WechatManager getInstance() {
        if (mInstance == null) {
            synchronized (WechatManager.class) {
                if (mInstance == null) {
                    mInstance = new WechatManager();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        // Repeated calls keep the first API, so the context of the first call is the one used.
        if (mApi != null) {
            return;
        }
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WECHAT_APP_ID, true);
        mApi.registerApp(WECHAT_APP_ID);
    }

    public IWXAPI getApi() {
        return mApi;
    }

    public boolean isWXAppInstalled() {
        return mApi != null && mApi.isWXAppInstalled();
    }

    public void pay(WxPayModel model) {
        boolean sent = false;
        // Three conditions must hold: a model is given, WeChat is installed, and that WeChat's
        // supported API level reaches PAY_SUPPORTED_SDK_INT.
        if (model != null && isWXAppInstalled()
                && mApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            PayReq req = new PayReq();
            req.appId = model.appId;
            req.partnerId = model.partnerId;
            req.prepayId = model.prepayId;
            req.packageValue = model.packageValue;
            req.nonceStr = model.nonceStr;
            req.timeStamp = model.timeStamp;
            req.sign = model.sign;
            sent = mApi.sendReq(req);
        }
        AliLogManager.loge(TAG, "pay sent " + sent);
        // Covers both a skipped request and a sendReq that returned false, so the waiting pay flow
        // always gets an answer.
        if (!sent) {
            EventBusEvents.WXPayEvent event = new EventBusEvents.WXPayEvent();
            event.errCode = BaseResp.ErrCode.ERR_UNSUPPORT;
            EventBusManager.post(event);
        }
    }
}
