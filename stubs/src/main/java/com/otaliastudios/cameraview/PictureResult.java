/* Stand-in for CameraView's PictureResult (the device stand-in takes no pictures; type for listeners). */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.size.Size;

/**
 * Holds only a size, without the picture data that CameraView's PictureResult carries.
 */
public class PictureResult {
    private final Size mSize;

    PictureResult(Size size) {
        mSize = size;
    }

    public Size getSize() {
        return mSize;
    }
}
