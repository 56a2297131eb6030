/*
 * Holds one body data response: a float series, flags for paging to earlier or later periods,
 * current value, difference, target, a timestamp, the recorded day count and the underlying
 * records.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class BodyDataModel extends BaseModel {
    public List<Float> dataList;
    public boolean canForward;
    public boolean canBackward;
    public float currentData;
    public float differenceData;
    public float target;
    public long lastTs;
    public int recordDays;
    public List<UserBodyDataModel> userBodyDataList;
}
