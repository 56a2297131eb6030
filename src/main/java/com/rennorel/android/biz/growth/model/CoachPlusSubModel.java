/*
 * Serializable data holder describing one coach: identity, gender, name and description, portrait
 * and QR images with their ids, tags, introduction and a price tip, all as public fields.
 */
package com.rennorel.android.biz.growth.model;

import com.rennorel.android.biz.course.model.ImageModel;

import java.io.Serializable;
import java.util.List;

public class CoachPlusSubModel implements Serializable {
    public int coachType;
    public int coachId;
    public int coachGender;
    public String coachDesc;
    public String coachName;
    public int portraitId;
    public ImageModel portraitImage;
    public int qrImageId;
    public ImageModel qrImage;
    public List<String> tagList;
    public String coachIntroduction;
    public String priceTip;
}
