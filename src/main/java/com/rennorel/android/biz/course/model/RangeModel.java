/*
 * Plain Serializable rectangle. FloaterView multiplies all four coordinates by one scale factor,
 * draws an oval inside the result, and uses rangeId to decide which oval to highlight.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

/**
 * The position range of a floater or a TC rule: a rectangle in the motion's mask-layer
 * coordinates (the camera preview divided by CommonFactory.getCameraScale(), like
 * MaskLayerModel.originX/originY/width/height). Copied with ObjectHelper.deepCopy, so it stays
 * Serializable.
 */
public class RangeModel implements Serializable {
    public int rangeId;
    public float originX;
    public float originY;
    public float width;
    public float height;
}
