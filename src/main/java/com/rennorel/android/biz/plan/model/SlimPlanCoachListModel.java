/*
 * Wraps the list of coaches returned for the slim plan coach list.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class SlimPlanCoachListModel extends BaseModel {
    public List<CoachPlusSubModel> coachList;
}
