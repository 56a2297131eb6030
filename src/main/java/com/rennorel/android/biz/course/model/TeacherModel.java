/*
 * Serializable holder of a teacher's name and gender code.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

public class TeacherModel implements Serializable {
    public String teacherName;
    public int teacherGender; // 2：女
}
