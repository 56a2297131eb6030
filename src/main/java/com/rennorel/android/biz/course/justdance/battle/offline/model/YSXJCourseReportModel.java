/*
 * Serializable holder pairing one course with its list of report entries; it has no behavior of
 * its own.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ReportModel;

import java.io.Serializable;
import java.util.List;

public class YSXJCourseReportModel implements Serializable{
    public CourseModel course;
    public List<ReportModel> courseReportList;
}
