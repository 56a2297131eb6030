/*
 * Response model built on BaseModel that carries the list of PK courses in pkCourseList.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class YSLNCourseListModel extends BaseModel {

    public List<CourseModel> pkCourseList;
}
