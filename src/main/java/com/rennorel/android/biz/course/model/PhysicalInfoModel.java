/*
 * Plain Serializable holder of body measurements; bmi is stored as given and never recomputed here
 * from height and weight.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * The physical test data of a course (posted by BodyDataCompleteEvent, kept in the exercise data and the report).
 */
public class PhysicalInfoModel implements Serializable {
    public float height; // 身高，厘米
    public float weight; // 体重，千克
    public float bmi;    // 体重 / 身高(米)²
}
