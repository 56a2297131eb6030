/*
 * Route path strings for detail screens and the debug tools activity, grouped under their leading
 * path segment.
 */
package com.rennorel.android.router;

public class RouterConstants {
    public static final String PATH_ACCOMPANY_COURSE_DETAIL = "/app/YSBSCourseDetailActivity";
    public static final String PATH_COURSE_DETAIL = "/app/YSJDCourseDetailActivity";
    public static final String PATH_DEBUG_TOOLS_ACTIVITY = "/debug/DebugToolsActivity";
    public static final String PATH_DISCIPLINE_COURSE_DETAIL = "/app/CourseDetailActivity";
}
