/*
 * Serializable position holder with the current dance index and the total dance count. It also
 * carries two CourseModel lists, one of next courses and one of recommended dance courses.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import com.rennorel.android.biz.course.model.CourseModel;

import java.io.Serializable;
import java.util.List;

/**
 * 舞程指定顺序信息
 */
public class YSJDNextDanceInfo implements Serializable {

    public int currentDanceIndex;
    public int totalDanceCount;
    public List<CourseModel> nextCourseList;
    public List<CourseModel> recommendedDanceCourse;
}
