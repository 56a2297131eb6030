/* Stand-in for CameraView's CameraOptions: what the opened camera device offers. */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.size.Size;

public class CameraOptions {
    private final Size mPreviewSize;

    CameraOptions(Size previewSize) {
        mPreviewSize = previewSize;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }
}
