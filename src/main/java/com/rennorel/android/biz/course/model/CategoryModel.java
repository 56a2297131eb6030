package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * One entry of category/list.
 */
public class CategoryModel implements Serializable {
}
