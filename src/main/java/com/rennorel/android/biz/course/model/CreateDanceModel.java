/*
 * Response model adding one flag, overAnHour, to BaseModel.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.core.http.BaseModel;

public class CreateDanceModel extends BaseModel {

    public boolean overAnHour;

}
