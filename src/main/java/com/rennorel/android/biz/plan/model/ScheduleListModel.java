/*
 * Groups a schedule with its tip and background image. Being Serializable lets it travel in an
 * Intent or a Bundle.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.ImageModel;

import java.io.Serializable;

/**
 * One schedule of today's list, with its tip and card background.
 */
public class ScheduleListModel implements Serializable {
    public ScheduleModel schedule;
    public String tip;
    public ImageModel bkgImage;
}
