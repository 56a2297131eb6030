/*
 * Holds plan customization content: separate image URLs and product lists for the with-coach and
 * no-coach choices, plus the coach's details.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class ScheduleCustomizeModel extends BaseModel {
    public String noCoachImageUrl;
    public String hasCoachImageUrl;
    public String optionalImageUrl;
    public CoachPlusSubModel coach;

    public List<ProductModel> hasCoachProductList;
    public List<ProductModel> noCoachProductList;
}
