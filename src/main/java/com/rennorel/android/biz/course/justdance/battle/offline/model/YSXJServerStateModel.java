/*
 * Server state message extending BaseModel, carrying a dance status code and the session timestamp
 * described below.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.model;

import com.rennorel.android.core.http.BaseModel;

public class YSXJServerStateModel extends BaseModel{
    //舞蹈状态，100，播放视频（已经倒计时结束），200，开始播放动画 300，结束
    //全程传给后台100，最后一条消息走200
    public int danceStatus;
    //用户游戏场次的唯一标识，（游戏开始时毫秒数）
    //200-500的时间窗口有效
    public long ts;
}
