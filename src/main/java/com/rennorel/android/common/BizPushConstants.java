/*
 * Keys of a push payload for the trigger type and the jump URL, and the string codes the trigger
 * type takes.
 */
package com.rennorel.android.common;

public class BizPushConstants {

    public static final String PUSHTRIGGERTYPE = "pushTriggerType";
    public static final String SKIPURL = "skipUrl";
    //推送触发类型，1：点赞，2：评论，3：关注，4：系统通知，5: h5活动页推送
    public static final String PUSH_TRIGGER_TYPE_PRAISE = "1";
    public static final String PUSH_TRIGGER_TYPE_COMMENT = "2";
    public static final String PUSH_TRIGGER_TYPE_COLLECT = "3";
    public static final String PUSH_TRIGGER_TYPE_NOTICE = "4";
    public static final String PUSH_TRIGGER_TYPE_H5_ACTIVITY = "5";
}
