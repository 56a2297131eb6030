/*
 * Fixed integer codes, one per screen that can open a payment, plus ENTRANCE, a string key that
 * labels such a code.
 */
package com.rennorel.android.biz.course.component.pay;

public class PayEntranceConstants {
    public static final String ENTRANCE = "entrance";//页面入口
    public static final int FROM_DANCE_DETAIL = 1;
    public static final int FROM_DANCE_MENU_DETAIL = 2;
    public static final int FROM_DANCE_REPORT = 3;
    public static final int FROM_USER_CENTER_FRAGMENT = 4;
    public static final int FROM_VIP_CENTER = 5;
    public static final int FROM_H5 = 6;
    public static final int FROM_PREFERENCE_DETAIL = 7;//偏好详情页
    public static final int FROM_DANCE_REPORT_QUICK = 8;
}
