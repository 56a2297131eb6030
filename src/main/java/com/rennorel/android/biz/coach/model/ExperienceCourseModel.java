/*
 * Adds the fields an extra card needs to the course data; which of them are filled depends on
 * extraCardType.
 */
package com.rennorel.android.biz.coach.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;

import java.io.Serializable;

/**
 * A card of the experience list: a course, or (extraCardType) an extra card for a schedule to buy
 * (1) or a questionnaire (2).
 */
public class ExperienceCourseModel extends CourseModel {
    public int extraCardType; // 0：课程 1：计划 2：问卷
    /**
     * Enrollment state; ScheduleDetailActivity allows enrollment only when it is 1.
     */
    public int extraState;
    /**
     * Read by ScheduleDetailActivity as the schedule to show and enroll in.
     */
    public ScheduleModel extraScheduleInfo;
    public QuestionnaireItem questionnaireItem;

    public static class QuestionnaireItem implements Serializable {
        public int questionnaireState; // 1：已完成
        public ImageModel questionnaireBackgroundImage;
        public String questionnaireTitle;
        public String questionnaireUrl;
    }
}
