/*
 * The serializable reply that pairs the courses recommended from a user's preference tags with the
 * dance privilege product offered alongside them.
 */
package com.rennorel.android.biz.login.model;

import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.model.CourseModel;

import java.io.Serializable;
import java.util.List;

/**
 * 用户根据偏好标签推荐的课程
 *
 */

public class UserPreferenceRecommendDanceList implements Serializable {
    public List<CourseModel> recommendDanceList; // 偏好课程列表
    public ProductModel dancePrivilegeProduct; // 舞蹈特权产品信息
}
