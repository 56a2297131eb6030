/*
 * Callbacks for a download's start, finish and failure, with no failure detail.
 */
package com.rennorel.android.download;

public interface CloudDownLoadListener {

	void onDownLoadBegin();

	void onDownLoadFinish(boolean isNewDownload);

	void onDownLoadFailure();

}
