/*
 * Carries one schedule as a Serializable value, which is what lets PayActivity.start put it in an
 * Intent extra. UnLockCourseAdapter reads scheduleName, price, originPrice, dayAmount and
 * scheduleIntensity from it to build a card, and PayActivity falls back to scheduleName.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.course.model.TeacherModel;

import java.io.Serializable;
import java.util.List;

/**
 * A schedule (plan): its courses, progress and price (in yuan, as ApplyDialog shows it).
 */
public class ScheduleModel implements Serializable {
    public int scheduleId;
    public String scheduleName;
    public long startDate;
    public TeacherModel teacher;
    public List<CourseModel> course;
    public ImageModel scheduleImage;
    public String scheduleIntensity;
    public int dayAmount;
    public String h5Url;

    public int courseCount;
    public int finishCourseCount;
    public double totalTrainingTime; // 秒
    public float totalCaloriesConsumed;

    public double price;
    public double originPrice;
}
