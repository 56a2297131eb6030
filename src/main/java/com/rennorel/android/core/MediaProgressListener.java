/*
 * Callbacks for playback progress (current and total, in milliseconds) and for the end of
 * playback.
 */
package com.rennorel.android.core;

public interface MediaProgressListener {
    void onProgress(long current, long total);

    void onCompletion();
}
