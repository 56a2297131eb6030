/* Stand-in for CameraView's VideoResult: the file a video snapshot was written to. */
package com.otaliastudios.cameraview;

import java.io.File;

/**
 * Holds only the file, without the size and rotation that CameraView's VideoResult reports.
 */
public class VideoResult {
    private final File mFile;

    VideoResult(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }
}
