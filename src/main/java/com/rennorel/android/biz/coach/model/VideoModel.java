/*
 * Serializable holder with no logic; duration is a plain int whose unit this class does not fix.
 */
package com.rennorel.android.biz.coach.model;

import java.io.Serializable;

/**
 * A video of a course or motion: its cloud address, the OSS file id and its duration.
 */
public class VideoModel implements Serializable {
    public String url;
    public String ossFileId;
    public int duration;
}
