/*
 * Bundles a list of ScheduleModel cards with two page images; being Serializable lets it be passed
 * in an Intent.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.ImageModel;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of schedule/unLock: the schedules that can be unlocked and the page images.
 */
public class UnLockModel implements Serializable {
    public List<ScheduleModel> scheduleList;
    public ImageModel courseContentImage;
    public ImageModel compareImage;
}
