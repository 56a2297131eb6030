/*
 * A Serializable record with public fields. Its nested ImageModel must also be Serializable for
 * the record to serialize.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * One row of a dance ranking.
 */
public class BillboardItemModel implements Serializable {
    public int rank; // 0：未上榜
    public float score;
    public int userId;
    public String userName;
    public ImageModel profilePicture;
    public boolean dancePrivilege;
}
