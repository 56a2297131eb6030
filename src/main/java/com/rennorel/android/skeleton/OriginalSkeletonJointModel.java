/*
 * One skeleton joint, made of a type index and x/y coordinates, ordered by type and marked illegal
 * when unset.
 */
package com.rennorel.android.skeleton;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class OriginalSkeletonJointModel implements Serializable, Comparable<OriginalSkeletonJointModel> {
    public int type = -1;
    public float x;
    public float y;

    @Override
    public int compareTo(@NotNull OriginalSkeletonJointModel originalSkeletonJointModel) {
        // Subtracting the types sorts joints in ascending type order, so unset joints (-1) come
        // first.
        return this.type - originalSkeletonJointModel.type;
    }

    @Override
    public String toString() {
        return "PointF(" + this.x + ", " + this.y + ")";
    }

    public boolean isIllegal() {
        // A joint at exactly (0, 0) counts as missing, just as one still carrying the default type
        // -1 does.
        return this.type == -1 || (this.x == 0.0f && this.y == 0.0f);
    }
}
