package com.rennorel.android.download.upload;

/**
 * Listener for a cloud upload's begin, success and failure.
 */
public interface CloudUploadListener {

    void onUploadBegin();

    void onUploadSuccess();

    void onUploadFailure();
}
