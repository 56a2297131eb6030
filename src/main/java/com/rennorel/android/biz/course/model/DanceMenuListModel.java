/*
 * Response model wrapping a single list of DanceMenuModel entries.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class DanceMenuListModel extends BaseModel {


    public List<DanceMenuModel> danceMenuList; //套餐列表数据


}
