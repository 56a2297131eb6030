/*
 * Relays download events for the course video into the portrait fragment. Connected and progress
 * map to loading status 1 with the progress value, and completion maps to 2 followed by
 * progress-bar setup and playback start. Errors map to 3 after logging. Each update is posted
 * through UIHandler and mirrored into the fragment's mDownloadStatus. Pending and retry do
 * nothing.
 */
package com.rennorel.android.biz.course.justdance.solo.page.portrait;

import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.thirdparty.log.AliLogManager;

class YSJDPortraitDownloadListener implements DownloadManager.DownloadListener {

    final YSJDPortraitMainFragment fragment;

    YSJDPortraitDownloadListener(YSJDPortraitMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void pending(String path) {
    }

    @Override
    public void connected() {
        UIHandler.post(() -> {
            fragment.setLoadingStatus(1, 0);
            fragment.mDownloadStatus = 1;
        });
    }

    @Override
    public void progress(int current) {
        UIHandler.post(() -> {
            fragment.setLoadingStatus(1, current);
            fragment.mDownloadStatus = 1;
        });
    }

    @Override
    public void completed(String path, int status) {
        UIHandler.post(() -> {
            fragment.setLoadingStatus(2, 0);
            fragment.mDownloadStatus = 2;
            // Both calls read the fragment's rootView and course, and each returns without effect
            // when those are not yet available.
            fragment.initSimpleProgressBar(fragment.rootView);
            fragment.initVideoManager();
        });
    }

    @Override
    public void error(String path, int status, Throwable e) {
        AliLogManager.loge(YSJDPortraitMainFragment.TAG, "FileDownloader Exception " + e.toString());
        UIHandler.post(() -> {
            fragment.setLoadingStatus(3, 0);
            fragment.mDownloadStatus = 3;
        });
    }

    @Override
    public void retry(int errCode) {

    }
}
