package com.rennorel.android.biz.course.justdance.constants;

/**
 * 课程列表进入舞蹈详情的入口
 */
public class YSJDCourseStartEntrance {

    /**
     * 舞单动作菜单进入
     */
    public static final int ENTRANCE_DANCE_MENU_DETAIL = 1;

    /**
     * 舞蹈详情进入
     */
    public static final int ENTRANCE_DANCE_DETAIL = 2;

    /**
     * FTUE环节--偏好舞种选择进入
     */
    public static final int ENTRANCE_PREFERENCE_DANCE = 3;
}
