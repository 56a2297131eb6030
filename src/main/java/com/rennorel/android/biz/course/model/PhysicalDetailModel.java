/*
 * Plain Serializable holder for the physical test course page. The nested CourseModel and the tips
 * list must serialize too for this object to be written.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of course/physical/detail (the physical test course).
 */
public class PhysicalDetailModel implements Serializable {
    public CourseModel course;          // 体测课程（courseStyle 3），开始测试时交给 CourseService
    public String title;
    public String description;
    public List<String> tips;           // 测试须知
    public int testCount;               // 已完成的测试次数
}
