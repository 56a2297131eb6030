package com.rennorel.android.biz.course.justdance;

import java.io.Serializable;

/**
 * 课程卡
 */

public class ProductModel implements Serializable {

    /**
     * 课程卡编号
     */
    public String productSerialNumber;

    /**
     * 课程类别
     */
    public short producType;

    /**
     * 课程名称
     */
    public String productName;

    /**
     * 课程单位名称
     */
    public String productUnitName;

    /**
     * 课程描述
     */
    public String productDesc;

    /**
     * 课程天数
     */
    public int productDuration;

    /**
     * 课程ID
     */
    public int productId;

    /**
     * 课程原价
     */
    public int originPrice;

    /**
     * 课程现价
     */
    public int price;

    /**
     * 课程描述标签
     */
    public String tip;

    /**
     * 引导内容
     */
    public String guideContent;

    /**
     * 课程单位
     */
    public short productUnit;

    /**
     * 课程跟踪名称
     */
    public String productTrackingName;

    /**
     * 课程安排
     */
    public int scheduleId;

    /**
     * 课程底部描述标签
     */
    public String productCardBottomTip;

}
