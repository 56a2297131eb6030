/* Stand-in for CameraView's camera engine choice (the device stand-in has one engine). */
package com.otaliastudios.cameraview.controls;

public enum Engine {
    CAMERA1, CAMERA2
}
