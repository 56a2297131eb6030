/*
 * Plain field holder for an exercise summary over a period: paging flags, counts and time, score
 * and calorie series, weight values, BMI and the best motion name. It has no logic of its own.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class ExerciseInfo extends BaseModel {
    public boolean canForward;
    public boolean canBackword;

    public int floaterTouchCount;
    public int exerciseCount;
    public float exerciseTime;
    public int exerciseDays;
    public boolean hasCourseReport;

    public float aveCourseScore;
    public List<String> motionRank;
    public float bmi;
    public float totalCaloriesConsumed;

    public float currentWeight;
    public float firstWeight;
    public long lastTs;

    public List<Float> scoreList;
    public List<Float> caloriesConsumedList;

    public String bestMotionName;

    public float userBodyDataList;
}
