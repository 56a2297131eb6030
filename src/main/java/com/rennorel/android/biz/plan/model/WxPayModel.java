/*
 * Holds the WeChat Pay answer. PayActivity reads state and, when it is not 1, passes the whole
 * object to WechatManager.pay.
 */
package com.rennorel.android.biz.plan.model;

import java.io.Serializable;

/**
 * Answer of subscribe/wxPay: state 1 = already paid, otherwise the order goes to WeChat Pay.
 */
public class WxPayModel implements Serializable {
    public int state;

    // 调起微信支付的参数
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
