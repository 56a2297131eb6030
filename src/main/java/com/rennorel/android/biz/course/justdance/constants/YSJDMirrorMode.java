package com.rennorel.android.biz.course.justdance.constants;

/**
 * 舞蹈详情进入后镜像模式
 */
public class YSJDMirrorMode {
    /**
     * 空模式
     */
    public static final int MODE_EMPTY = 0;

    /**
     * 电视屏幕
     */
    public static final int MODE_TV = 1;

    /**
     * 手机屏幕
     */
    public static final int MODE_PHONE = 2;
}
