/* Stand-in for CameraView's CameraException: an error from the camera device with a reason code. */
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_FAILED_TO_CONNECT = 1;
    /**
     * Only these three reasons exist in this stub, while CameraView defines more, such as
     * REASON_PICTURE_FAILED and REASON_DISCONNECTED.
     */
    public static final int REASON_VIDEO_FAILED = 5;

    private final int mReason;

    public CameraException(String message, int reason) {
        super(message);
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
