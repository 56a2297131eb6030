/*
 * Stand-in for CameraView's com.otaliastudios.cameraview.frame.Frame: one preview frame (NV21
 * bytes and size) from the camera device stand-in. The bytes carry the pose of the run's pose
 * track (see com.otaliastudios.cameraview.PoseTrack).
 */
package com.otaliastudios.cameraview.frame;

import com.otaliastudios.cameraview.size.Size;

public class Frame {
    private final byte[] mData;
    private final Size mSize;
    private final long mTime;

    public Frame(byte[] data, Size size, long time) {
        mData = data;
        mSize = size;
        mTime = time;
    }

    /** The NV21 bytes; callers cast to byte[]. */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        // Returns the bytes without any check: this Frame has no release, while CameraView's Frame
        // can be released and then fails on data access.
        return (T) mData;
    }

    public Size getSize() {
        return mSize;
    }

    public long getTime() {
        return mTime;
    }

    /** A copy with its own bytes, safe to keep after process() returns. */
    public Frame freeze() {
        return new Frame(mData == null ? null : mData.clone(), mSize, mTime);
    }
}
