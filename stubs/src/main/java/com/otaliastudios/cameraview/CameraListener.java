/* Stand-in for CameraView's CameraListener: camera device events, all empty by default. */
package com.otaliastudios.cameraview;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Some of CameraView's callbacks, such as onAutoFocusStart, onAutoFocusEnd and
 * onExposureCorrectionChanged, are not declared in this stub, so an override of them will not
 * compile against it.
 */
public abstract class CameraListener {

    public void onCameraOpened(@NonNull CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(@NonNull CameraException exception) {
    }

    public void onPictureTaken(@NonNull PictureResult result) {
    }

    public void onVideoTaken(@NonNull VideoResult result) {
    }

    public void onVideoRecordingStart() {
    }

    public void onVideoRecordingEnd() {
    }

    public void onOrientationChanged(int orientation) {
    }

    public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
    }
}
