/* Stand-in for CameraView's preview surface kind (no preview is drawn by the device stand-in). */
package com.otaliastudios.cameraview.controls;

public enum Preview {
    SURFACE, TEXTURE, GL_SURFACE
}
