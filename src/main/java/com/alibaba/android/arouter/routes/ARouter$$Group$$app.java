/*
 * Fills a caller-supplied map with three activity routes in group "app", each keyed by its
 * mixed-case path and carrying its target class, a lowercase copy of the path, and a one-entry
 * parameter map for "courseId".
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.android.biz.course.discipline.page.CourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;

import java.util.Map;

public class ARouter$$Group$$app implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Entries are written with put, so a key already in the map is replaced; the last argument
    // equals Integer.MIN_VALUE.
    atlas.put("/app/CourseDetailActivity", RouteMeta.build(RouteType.ACTIVITY, CourseDetailActivity.class, "/app/coursedetailactivity", "app", new java.util.HashMap<String, Integer>(){{put("courseId", 3); }}, -1, -2147483648));
    atlas.put("/app/YSBSCourseDetailActivity", RouteMeta.build(RouteType.ACTIVITY, YSBSCourseDetailActivity.class, "/app/ysbscoursedetailactivity", "app", new java.util.HashMap<String, Integer>(){{put("courseId", 3); }}, -1, -2147483648));
    // All three routes share identical parameter, priority and extra values and differ only by
    // class and path.
    atlas.put("/app/YSJDCourseDetailActivity", RouteMeta.build(RouteType.ACTIVITY, YSJDCourseDetailActivity.class, "/app/ysjdcoursedetailactivity", "app", new java.util.HashMap<String, Integer>(){{put("courseId", 3); }}, -1, -2147483648));
  }
}
