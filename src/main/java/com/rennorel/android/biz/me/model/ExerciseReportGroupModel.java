/*
 * Groups course reports under one year and month with totals, and sorts groups newest first by
 * groupMs.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class ExerciseReportGroupModel extends BaseModel implements Comparable<ExerciseReportGroupModel> {

    public String year;
    public String month;
    public String groupMsStr;
    public long groupMs;
    public int monthNum;
    public int totalCount;
    public float totalCaloriesConsumed;
    public List<ReportModel> courseReportList;

    public boolean isSingleMonthMode =  false;

    // 按 groupMs 倒序排列
    @Override
    public int compareTo(ExerciseReportGroupModel o) {
        // Compares by the difference of the two groupMs values: this.groupMs 100 against o.groupMs
        // 200 gives 100, so 1 is returned and the larger value sorts first.
        long result = o.groupMs - groupMs;
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        }

        return 0;
    }
}
