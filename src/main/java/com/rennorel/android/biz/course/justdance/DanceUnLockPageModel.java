package com.rennorel.android.biz.course.justdance;

import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

/**
 * 开通页
 */
public class DanceUnLockPageModel extends BaseModel {

    /**
     * 页面描述图
     */
    public ImageModel contentImage;

    /**
     * 赠送活动图
     */
    public ImageModel sharingActivityImage;

    /**
     * 赠送活动跳转链接
     */
    public String sharingActivityUrl;

    /**
     * 课程卡列表
     */
    public List<ProductModel> productList;
}
