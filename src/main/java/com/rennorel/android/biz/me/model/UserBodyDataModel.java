/*
 * One body measurement record for a user with its creation time. getBodyDataByType returns one
 * measurement chosen by an integer code, so callers can chart any of them through a single
 * accessor.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.core.http.BaseModel;

public class UserBodyDataModel extends BaseModel {
    public int userId;
    public int userBodyDataId;
    public long createDate;

    public float height;
    public float weight;
    public float chest;
    public float waist;
    public float hip;
    public float bmi;

    // 0 体重，1 胸围，2 腰围，3 臀围，4 身高，5 BMI，其余默认为体重
    public float getBodyDataByType(final int type) {
        switch (type) {
            case 0:
                return weight;
            case 1:
                return chest;
            case 2:
                return waist;
            case 3:
                return hip;
            case 4:
                return height;
            case 5:
                return bmi;
            // An unknown code such as 6 or -1 never fails; it silently yields weight.
            default:
                return weight;
        }
    }
}
