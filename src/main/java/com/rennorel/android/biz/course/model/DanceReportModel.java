/*
 * Plain Serializable holder with public fields and no behavior. Java serialization needs every
 * referenced type (ReportModel, BillboardItemModel, ProductModel) to be serializable as well, or
 * writing the whole report fails.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.course.justdance.ProductModel;

import java.io.Serializable;
import java.util.List;

/**
 * Report of one dance: the course report, the ranking, today's totals and, for the last dance of
 * a dance menu run, the totals of the run.
 */
public class DanceReportModel implements Serializable {
    public ReportModel courseReport;
    public List<BillboardItemModel> billboard;
    public ProductModel dancePrivilegeProduct;

    public boolean lastDance; // 是否是连跳的最后一支舞
    public int finishDanceCount;
    public int totalDanceMinutes;
    /**
     * The run totals use int and float, while today's totals below use double.
     */
    public float totalCalorie;

    public double todayTotalExerciseTime; // 秒
    public double todayTotalCaloriesConsumed;
    public boolean isHideDanceTotalText;

    public String activityEntryUrl;
    public String skipUrl;
}
