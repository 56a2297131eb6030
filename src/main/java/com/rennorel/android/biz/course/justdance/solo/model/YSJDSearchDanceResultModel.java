/*
 * Serializable pairing of a CourseModel search hit with an int resultType; it holds data only and
 * has no logic.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import com.rennorel.android.biz.course.model.CourseModel;

import java.io.Serializable;

public class YSJDSearchDanceResultModel implements Serializable {
    public CourseModel resultData;
    public int resultType;

}
