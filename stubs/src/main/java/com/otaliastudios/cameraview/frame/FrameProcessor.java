/* Stand-in for CameraView's FrameProcessor: receives each preview frame (on the main thread here). */
package com.otaliastudios.cameraview.frame;

import androidx.annotation.NonNull;

public interface FrameProcessor {
    void process(@NonNull Frame frame);
}
