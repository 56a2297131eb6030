package com.rennorel.android.biz.course.justdance.battle.offline.model;

public class YSXJBattleStatusModel {
    /**
     * The numeric order does not match the flow order. Compare against the codes, not the
     * sequence.
     */
    public int battleStatus;//1初始化 2进入倒计时 6发送视频中 8待开始 3游戏进行中 4游戏结束 5服务器结算得分
    public String battleId;
    public long ts;//服务器开始倒计时的毫秒时间
}
