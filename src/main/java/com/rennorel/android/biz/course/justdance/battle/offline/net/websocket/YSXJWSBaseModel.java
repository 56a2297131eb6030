/*
 * Response wrapper that adds an integer messageType to the inherited BaseModel.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.net.websocket;

import com.rennorel.android.core.http.BaseModel;

/**
 * 基本模型
 */
public class YSXJWSBaseModel<T> extends BaseModel<T> {
    public int messageType;
}
