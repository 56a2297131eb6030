/*
 * Single setter through which the dance report header receives its DanceReportModel.
 */
package com.rennorel.android.biz.course.component.justdance;

import com.rennorel.android.biz.course.model.DanceReportModel;

/**
 * 舞蹈报告页头部信息（头像、昵称、千卡、时长、今日累计、新纪录）
 */
public interface IJustDanceReportPageInfoComponennt {
    void setData(DanceReportModel danceReportModel);
}
