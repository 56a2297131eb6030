/*
 * Relays WeChat pay results. handleIntent in onCreate calls onResp, which posts the raw errCode as
 * a WXPayEvent and closes the activity.
 */
package com.rennorel.android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调入口：支付结果（PayResp.errCode）以 WXPayEvent 交给等待结果的支付页，由其查询订单。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are ignored.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        EventBusEvents.WXPayEvent event = new EventBusEvents.WXPayEvent();
        // Passed through unchanged, for example 0 (ERR_OK) for success or -2 (ERR_USER_CANCEL)
        // when the user backs out.
        event.errCode = resp.errCode;
        EventBusManager.post(event);
        finish();
    }
}
