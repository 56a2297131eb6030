/*
 * Stand-in for the SenseTime STMobile SDK (com.sensetime.stmobile, native, not served by any
 * registry): one key point, in pixels of the image given to detection.
 */
package com.sensetime.stmobile.model;

public class STPoint {
    public float x;
    public float y;

    public STPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
