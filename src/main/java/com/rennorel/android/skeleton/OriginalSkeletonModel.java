/*
 * Holds one detected skeleton as a list of joints plus the frame's maximum width and height, and
 * derives checks and measurements from it. isIllegal gates the other methods by requiring exactly
 * 14 joint slots. isCompleteBody further requires every slot to hold a legal joint. convertTo1080P
 * rescales coordinates in place, and getBodyHeight measures the vertical gap between joint 12 and
 * the mean of joints 6 and 9.
 */
package com.rennorel.android.skeleton;

import java.io.Serializable;
import java.util.List;

public class OriginalSkeletonModel implements Serializable {
    public List<OriginalSkeletonJointModel> joints;
    public float maxHeight;
    public float maxWidth;

    public boolean isIllegal() {
        return this.joints == null || this.joints.size() != 14;
    }

    @Override
    public String toString() {
        return "OriginalSkeletonModel{joints=" + this.joints + ", maxWidth=" + this.maxWidth + ", maxHeight=" + this.maxHeight + '}';
    }

    public boolean isCompleteBody() {
        if (isIllegal()) {
            return false;
        }
        for (OriginalSkeletonJointModel joint : this.joints) {
            if (joint == null || joint.isIllegal()) {
                return false;
            }
        }
        return true;
    }

    public void convertTo1080P() {
        if (this.maxWidth == 0.0f || this.joints == null) {
            return;
        }
        // Width alone sets the scale for both axes, which keeps the aspect ratio: maxWidth 720
        // gives 1.5, so (100, 200) becomes (150, 300). Illegal joints are skipped so that (0, 0)
        // stays a missing marker, and a second call scales again.
        float scaleValue = 1080.0f / this.maxWidth;
        for (OriginalSkeletonJointModel joint : this.joints) {
            if (joint != null && !joint.isIllegal()) {
                joint.x *= scaleValue;
                joint.y *= scaleValue;
            }
        }
    }

    public float getBodyHeight() {
        if (isIllegal()) {
            return 0.0f;
        }
        float shoulderMidOriginY = 0.0f;
        int shoulderCount = 0;
        if (this.joints.get(12).isIllegal()) {
            return 0.0f;
        }
        float noseOriginY = this.joints.get(12).y;
        if (!this.joints.get(6).isIllegal()) {
            shoulderMidOriginY = 0.0f + this.joints.get(6).y;
            shoulderCount++;
        }
        if (!this.joints.get(9).isIllegal()) {
            shoulderMidOriginY += this.joints.get(9).y;
            shoulderCount++;
        }
        // Averages whichever of joints 6 and 9 are legal: y values 300 and 320 give 310, and if
        // only one is legal its own y is used.
        float shoulderMidOriginY2 = shoulderCount == 0 ? 0.0f : shoulderMidOriginY / shoulderCount;
        // A zero here means no legal shoulder joint was found, and 0 is returned instead of a
        // negative height.
        if (shoulderMidOriginY2 == 0.0f) {
            return 0.0f;
        }
        // For example, a mean of 310 and a joint 12 y of 250 give 60.
        return shoulderMidOriginY2 - noseOriginY;
    }
}
