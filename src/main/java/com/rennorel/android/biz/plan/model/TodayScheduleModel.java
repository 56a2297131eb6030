/*
 * Holds today's schedule data: the schedule list, unlock day counts, unlock popup and tip text,
 * and a pay-lock flag. It also holds the text and image shown when there is no schedule.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class TodayScheduleModel extends BaseModel {
    public List<ScheduleListModel> scheduleList; //课程
    public int unLockDay; //剩余解锁天数
    public int unLockCurrentDay; //今天已解锁天数
    public String unLockPopup; //不建议一次进入
    public String unLockTip; //6个解锁天数，二者登录进入首页若文案不同会弹窗提示
    public String noScheduleTip;//无计划提示 作为居中提示，不做处理
    public boolean payLock;//收费课程锁定
    public ImageModel noScheduleImage; //无计划Image
}
