/*
 * Plain Serializable holder with public fields and no behavior, so every field starts as null
 * until it is set directly.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;
import java.util.List;

/**
 * The dance list page: its top image and the dances.
 */
public class DanceModel implements Serializable {
    public ImageModel topImage;
    public List<CourseModel> courseList;
}
