/*
 * Same calorie display as KcalFragment, but it takes the target from YSBSCourseService's current
 * course.
 */
package com.rennorel.android.biz.course.component.kcal;

import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.CourseModel;

public class YSJDKcalFragment extends KcalFragment {

    @Override
    public CourseModel getCourseModel() {
        return YSBSCourseService.getInstance().currentCourse();
    }
}
