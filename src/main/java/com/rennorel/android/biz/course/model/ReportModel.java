/*
 * Response model for a course report: physical data, score, calories, per-motion results, rank,
 * user and lead. Reports order by courseScore, highest first, through compareTo, so sorting a list
 * puts the top score at the front. courseStyle and reportType are ints read by predicate methods,
 * and isBattle needs both to match.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.coach.model.LeadModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.components.exercise.DanceCompleteDataModel;
import com.rennorel.android.components.exercise.MotionReportModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class ReportModel extends BaseModel implements Comparable<ReportModel>{

    public PhysicalInfoModel physicalInfo;//数据信息
    public String coachName;           //私教名字
    public ImageModel courseImg;         //课程图片
    public String courseName;          //课程名称
    public String scheduleName;        //课程描述
    public String grading;             //六个评级
    public ScheduleModel recommendSchedule;  //推荐课程
    public int userId;
    public long startDate;
    public int scheduleId;
    public int dateSeq;
    public int courseReportId;

    public int courseStyle;
    public float caloriesConsumed;;
    public double courseCompleteTime;
    public long ts;
    public float courseScore;
    public String excellentMotion;

    public boolean isExperienceCourse;
    public int courseId;
    public boolean recordBreaking;//记录是否被打破

    /**
     * Style 5 here, 6 and 7 below; no other styles have predicates on this class.
     */
    public boolean isJustDance() { //是否为尬舞机课程
        return courseStyle == 5;
    }

    public boolean isVideoDiscipline(){ return courseStyle == 6;}

    public boolean isTaskDance(){ return courseStyle == 7;}

    public LoginModel user;
    public ImageModel downLoadQRImage;

    /**
     * True only when courseStyle is 5 and reportType is 2. A report of another style with
     * reportType 2 is not a battle.
     */
    public boolean isBattle() {
        return isJustDance() && reportType == 2;
    }

    public String calorieHistogram;
    public List<MotionReportModel> motionReportList;
    public boolean finished;
    public LeadModel lead;
    public int reportType;//0课程结算(默认),1连跳,2battle，
    public int currentRank;
    public int dayAmount;//在练天数
    public int counterFloaterTouch;//计次悬浮物触发次数

    public DanceCompleteDataModel danceCompleteInfo;


    @Override
    public int compareTo(ReportModel reportModel) {
        // Subtracts this score from the other, so sorting is descending: scores 80 and 90 put 90
        // first. Only the sign is returned, so a gap like 0.3 still orders correctly instead of
        // truncating to 0. A NaN score compares equal to everything.
        float diff = reportModel.courseScore - this.courseScore;
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        } else {//相等为0
            return 0;
        }
    }
}
