/*
 * Response holder with one message string, built on BaseModel.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.core.http.BaseModel;

public class DeleteBodyDataModel extends BaseModel {
    public String message; //提示语
}
