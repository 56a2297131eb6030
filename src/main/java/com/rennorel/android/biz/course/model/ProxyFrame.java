/*
 * Mutable frame holder whose fields are set directly. freeze() returns a copy with its own byte
 * array but the same Size object.
 */
package com.rennorel.android.biz.course.model;

import com.otaliastudios.cameraview.size.Size;

/**
 * A camera preview frame (NV21 bytes and the preview size) handed from the camera to the engines.
 */
public class ProxyFrame {
    public byte[] mData;
    public Size mSize;

    public byte[] getData() {
        return mData;
    }

    public Size getSize() {
        return mSize;
    }

    /**
     * A copy that keeps its own bytes, so it stays stable while the camera reuses its buffer.
     */
    public ProxyFrame freeze() {
        ProxyFrame frame = new ProxyFrame();
        // A null buffer stays null in the copy instead of failing.
        frame.mData = mData == null ? null : mData.clone();
        frame.mSize = mSize;
        return frame;
    }
}
