/* Stand-in for CameraView's com.otaliastudios.cameraview.size.Size: a width x height pair. */
package com.otaliastudios.cameraview.size;

/**
 * Unlike CameraView's Size, this one is not Comparable and has no flip().
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).mWidth == mWidth && ((Size) o).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mHeight ^ ((mWidth << 16) | (mWidth >>> 16));
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
