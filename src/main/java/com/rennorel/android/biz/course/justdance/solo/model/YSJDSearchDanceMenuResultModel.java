/*
 * Serializable pairing of a DanceMenuModel search hit with an int resultType; it holds data only
 * and has no logic.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import com.rennorel.android.biz.course.model.DanceMenuModel;

import java.io.Serializable;

public class YSJDSearchDanceMenuResultModel implements Serializable {
    public DanceMenuModel resultData;
    public int resultType;
}
