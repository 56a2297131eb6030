/*
 * Carries whether today's weight is recorded, a tip text and the current value.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.core.http.BaseModel;

public class BodyDataStatusModel extends BaseModel {
    public boolean currentWeightRecorded;
    public String weightTip;
    public float currentData;
}
