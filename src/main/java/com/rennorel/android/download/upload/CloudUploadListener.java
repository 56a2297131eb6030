/*
 * Callback interface told when an upload starts and when it succeeds.
 */
package com.rennorel.android.download.upload;

/**
 * Listener for a cloud upload's begin and success.
 */
public interface CloudUploadListener {

    void onUploadBegin();

    void onUploadSuccess();
}
