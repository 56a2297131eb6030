/*
 * A serializable holder with no logic. Readers branch on adContentType to use either h5Url or
 * scheduleId, and launchPopupImage supplies the picture.
 */
package com.rennorel.android.biz.growth.model;

import com.rennorel.android.biz.course.model.ImageModel;

import java.io.Serializable;

/**
 * A launch pop-up: its image and what a tap opens (adContentType 3 = the H5 page, otherwise the
 * enroll page of scheduleId).
 */
public class LaunchPopupModel implements Serializable {
    public int adContentType;
    public String h5Url;
    public int scheduleId;
    public ImageModel launchPopupImage;
}
