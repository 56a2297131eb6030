/*
 * Plain Serializable value holder with public fields and no behavior; the sizes default to zero
 * when unset.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * An image on the cloud storage: its address plus its pixel size (used to keep the aspect ratio).
 */
public class ImageModel implements Serializable {
    public String url;
    public int width;
    public int height;
}
