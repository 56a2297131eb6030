/*
 * Holds the server's enrollment result: state 1 means the purchase finished and state 2 means an
 * order was placed that still needs payment. It also carries orderId, totalFee, popup content and
 * whether a phone number is required.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.coach.model.EnrollPopupModel;
import com.rennorel.android.core.http.BaseModel;

public class EnrollModel extends BaseModel {
    public static final int STATE_BUY_SUCCESS = 1;//购买成功
    public static final int STATE_ORDERED_SUCCESS = 2;//下单成功

    public String orderId;
    public int state;//1：购买成功(空气课) 2：下单成功(付费课)
    public int totalFee;
    public ScheduleModel schedule; //如果要去付款页面才需要这个
    public EnrollPopupModel enrollPopup;
    public boolean needPhone;

    public int errno; //下单结果码（默认0）
}
