package com.rennorel.android.thirdparty.wechat;

import java.io.Serializable;

/**
 * The WeChat user info carried by GetWechatUserInfoSuccessEvent.
 */
public class WechatUserInfoModel implements Serializable {
}
