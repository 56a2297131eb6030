/*
 * A serializable record of one course run. Every field type must also be serializable for the
 * whole object to be written; the list starts empty, never null.
 */
package com.rennorel.android.components.exercise;

import com.rennorel.android.biz.course.model.PhysicalInfoModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次课程训练产生的全部数据，由 ExerciseDataLogger 填写，课程结束后上报或传给报告页
 */
public class ExerciseDataModel implements Serializable {
    public List<MotionReportModel> motionCompleteInfo = new ArrayList<>(); //每个动作的训练数据;
    public long courseCompleteTime; //课程总运动时长，单位秒;
    public PhysicalInfoModel physicalInfo; //体测数据
    public DanceCompleteDataModel danceCompleteInfo; //跳舞课程的统计数据
    public double danceScore; //跳舞课程总得分
}
