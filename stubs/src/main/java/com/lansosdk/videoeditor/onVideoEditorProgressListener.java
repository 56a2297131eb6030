/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor): progress of a running
 * command, in percent of the input's duration.
 */
package com.lansosdk.videoeditor;

public interface onVideoEditorProgressListener {
    void onProgress(VideoEditor v, int percent);
}
