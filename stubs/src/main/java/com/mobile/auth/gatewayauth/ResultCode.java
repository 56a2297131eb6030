/*
 * Stand-in for the Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): the result codes of
 * TokenRet.getCode().
 */
package com.mobile.auth.gatewayauth;

/**
 * Holds only seven codes and four messages, all as string constants.
 */
public class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_ERROR_NO_SIM_FAIL = "600007";
    public static final String CODE_ERROR_FUNCTION_TIME_OUT = "600015";
    public static final String CODE_ERROR_ENV_CHECK_SUCCESS = "600024";
    public static final String CODE_ERROR_USER_CANCEL = "700000";
    public static final String CODE_ERROR_USER_SWITCH = "700001";

    public static final String MSG_SUCCESS = "获取token成功";
    public static final String MSG_START_AUTHPAGE_SUCCESS = "唤起授权页成功";
    public static final String MSG_ENV_CHECK_SUCCESS = "终端支持认证";
    public static final String MSG_ERROR_NO_SIM_FAIL = "未检测到sim卡";
}
