/*
 * Response model built on BaseModel that carries a battle report: a QR download image, a pin code,
 * the course and a list of report entries.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class YSLNCourseReportModel extends BaseModel {

    public ImageModel downLoadQRImage;

    /**
     * The pin code is an int here, whereas RoomModel keeps roomPinCode as a String.
     */
    public int pinCode;
    public CourseModel course;
    public List<ReportModel> courseReportList;
}
