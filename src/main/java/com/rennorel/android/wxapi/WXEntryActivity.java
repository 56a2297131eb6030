/*
 * Receives WeChat callbacks. onCreate passes the launching intent to handleIntent, which calls
 * onReq for requests from WeChat and onResp for answers to this app's requests. Only the
 * app-launch message is acted on, and every callback ends in finish.
 */
package com.rennorel.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rennorel.android.biz.login.LauncherActivity;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调入口：微信小程序打开 App 时带的 app-parameter（WXAppExtendObject.extInfo，含 roomPinCode）
 * 交给舞蹈首页（ShowYSLNDialogEvent）加入对战房间，并像桌面图标一样打开 App（已登录进入首页）。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            if (showReq.message != null && showReq.message.mediaObject instanceof WXAppExtendObject) {
                EventBusEvents.ShowYSLNDialogEvent event = new EventBusEvents.ShowYSLNDialogEvent();
                event.url = ((WXAppExtendObject) showReq.message.mediaObject).extInfo;
                // Sticky, so the event is still delivered to a subscriber that registers after the
                // launcher has brought up the home page.
                EventBusManager.postSticky(event);
                startActivity(new Intent(this, LauncherActivity.class));
            }
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // All responses are dropped without inspection.
        finish();
    }
}
