/*
 * Wraps the FileDownloader library so callers can start, query, pause and delete downloads that
 * are identified by a url and a target path. Each download reports its events through the
 * DownloadListener interface. Single downloads pass every relevant library callback to the
 * caller's listener. The file-name overload also passes them to a listener registered earlier with
 * addListener, matched by the id the library derives from url and path. That overload and the
 * batch download then call FileManager.renameFile with the download directory and a file name, and
 * report a failed rename as an error. Batch downloads run one after another through a
 * FileDownloadQueueSet and tally outcomes in instance fields, then send one overall result once
 * every task has ended.
 */
package com.rennorel.android.core;

import android.app.Application;
import android.util.Log;
import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Shared instance holding the registered-listener map and the batch counters, so every caller
     * of getInstance sees the same state.
     */
    private static volatile DownloadManager mInstance;

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                mInstance = new DownloadManager();
            }
        }
        return mInstance;
    }

    /**
     * Callback contract shared by all three download overloads; url and totalBytes come from the
     * library task, and percent is an integer computed from the byte counts.
     */
    public interface DownloadListener {
        void pending(String url);

        void connected();

        void progress(int percent);

        void retry(int retryingTimes);

        void completed(String url, int totalBytes);

        void error(String url, int totalBytes, Throwable e);
    }

    /**
     * Global listeners keyed by the int id from FileDownloadUtils.generateId(url, path); a second
     * addListener for the same url and path replaces the first.
     */
    private SparseArray<DownloadListener> mListenerArray = new SparseArray<>();

    /**
     * Must run from Application.onCreate before any method below that calls
     * FileDownloader.getImpl().
     */
    public static void init(Application application) {
        FileDownloader.setupOnApplicationOnCreate(application);
    }

    /**
     * Asks the library for the status of the task with this url and path; isIng is true for any
     * in-flight state such as pending, connected, progress or retry, so paused, completed and
     * error all return false.
     */
    public static boolean isDownloading(String url, String path) {
        final int status = FileDownloader.getImpl().getStatus(url, path);

        return FileDownloadStatus.isIng(status);
    }

    /**
     * True only for the paused status; a task that was never started or has finished returns
     * false.
     */
    public static boolean isPause(String url, String path) {
        final int status = FileDownloader.getImpl().getStatus(url, path);

        return status == FileDownloadStatus.paused;
    }

    /**
     * Registers a listener that only the file-name download overload consults, so listeners added
     * here get no events from the autoRetry overload or the batch download.
     */
    public void addListener(String url, String path, DownloadListener listener) {
        int id = FileDownloadUtils.generateId(url, path);
        mListenerArray.put(id, listener);
    }

    /**
     * Drops every registered listener at once, not just one url and path pair.
     */
    public void removeListener() {
        mListenerArray.clear();
    }

    /**
     * Pauses by the id computed from url and path, so the pair must match exactly what the task
     * was created with for the pause to reach it.
     */
    public static void pause(String url, String path) {
        final int id = FileDownloadUtils.generateId(url, path);
        FileDownloader.getImpl().pause(id);
    }

    public static void pauseAll() {
        FileDownloader.getImpl().pauseAll();
    }

    /**
     * Pauses the task first, then deletes both the file at path and the library's temp file for
     * that path; File.delete just returns false for a file that does not exist, so removing a
     * never-started download does nothing harmful.
     */
    public static void remove(String url, String path) {
        pause(url, path);
        File file = new File(path);
        file.delete();
        File tempFile = new File(FileDownloadUtils.getTempPath(path));
        tempFile.delete();
    }

    /**
     * Returns null when no listener was registered for this id, which is why every caller checks
     * for null before use.
     */
    private DownloadListener getGlobalListenerById(int id) {
        return mListenerArray.get(id);
    }

    /**
     * Downloads into path with up to three automatic retries. On completion the file is renamed
     * into the download directory under fileName, and the caller's listener hears completed only
     * if that rename returns 1.
     */
    public void download(String url, final String path, final String fileName, final DownloadListener listener) {
        // Takes the library's download service out of the foreground and removes its notification
        // before the new task is created.
        FileDownloader.getImpl().stopForeground(true);

        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setAutoRetryTimes(3)
                .setListener(new FileDownloadListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [pending] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.pending(task.getUrl());
                        }
                        if (listener != null) {
                            listener.pending(task.getUrl());
                        }
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [connected] task url:" + task.getUrl());
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.connected();
                        }
                        if (listener != null) {
                            listener.connected();
                        }
                        Log.v(TAG, "Single Task [connected] task url:" + task.getUrl() + " etag ： " + etag + " isContinue ： " + isContinue + " soFarBytes ： " + soFarBytes + " totalBytes ： " + totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [progress] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                        // Float division keeps the fraction before scaling, e.g. 512 of 2048 bytes
                        // gives 0.25 * 100 = 25. Integer division would give 0 for every value
                        // below the total. With totalBytes 0 the quotient is NaN or Infinity, and
                        // the int cast turns it into 0 or Integer.MAX_VALUE.
                        int percent = (int) ((float) soFarBytes / totalBytes * 100);
                        Log.v(TAG, "Single Task [progress] task url:" + task.getUrl() + " percent ： " + percent);
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.progress(percent);
                        }
                        if (listener != null) {
                            listener.progress(percent);
                        }
                    }

                    // Block completion is only logged; no listener callback follows from it.
                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [blockComplete] task url:" + task.getUrl());
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                        LogHelper.i(TAG, "Single Task [retry] task url:" + task.getUrl());
                        Log.v(TAG, "Single Task [retry] task url:" + task.getUrl() + " Throwable ex : " + ex.toString() + " retryingTimes : " + retryingTimes + " soFarBytes : " + soFarBytes);
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.retry(retryingTimes);
                        }
                        if (listener != null) {
                            listener.retry(retryingTimes);
                        }
                    }

                    // The global listener is told completed before the rename runs, so it reports
                    // success even when the rename then fails; only the caller's listener learns
                    // about a rename failure.
                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [completed] task url:" + task.getUrl() + " totalBytes " + task.getSmallFileTotalBytes());
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.completed(task.getUrl(), task.getSmallFileTotalBytes());
                        }

                        // Runs the CacheManager out-of-cache check after every completion, and
                        // error repeats it, so both terminal outcomes trigger it.
                        CacheManager.getInstance().checkHasOutOfCache(FileDownloadHelper.getAppContext());

                        // renameFile takes the downloaded path, the app download directory and the
                        // target fileName. A return of 1 is the success case here, and any other
                        // code is reported as an error.
                        int errorCode = FileManager.renameFile(path, FileManager.getDownloadPath(FileDownloadHelper.getAppContext()), fileName);
                        if (errorCode == 1) {
                            Log.v(TAG, "renameFile success task url:" + task.getUrl());
                            if (listener != null) {
                                listener.completed(task.getUrl(), task.getSmallFileTotalBytes());
                            }
                        } else {
                            if (listener != null) {
                                Log.v(TAG, "Single Task [error] task url:" + task.getUrl() + " 文件重命名失败");
                                listener.error(task.getUrl(), task.getSmallFileTotalBytes(), new Throwable("文件重命名失败"));
                            }
                        }

                    }

                    // Pausing is only logged; listeners get no paused event, so callers must use
                    // isPause to see that state.
                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [paused] task url:" + task.getUrl());
                    }

                    @Override
                    protected void error(final BaseDownloadTask task, final Throwable e) {
                        LogHelper.i(TAG, "Single Task [error] task url:" + task.getUrl() + " msg:" + e.getMessage());
                        Log.v(TAG, "Single Task [error] task url:" + task.getUrl() + " Throwable e : " + e.toString());
                        // Runs the cache check again on failure so storage is checked whether the
                        // task ended well or badly.
                        CacheManager.getInstance().checkHasOutOfCache(FileDownloadHelper.getAppContext());
                        DownloadListener globalListener = getGlobalListenerById(task.getId());
                        if (globalListener != null) {
                            globalListener.error(task.getUrl(), task.getSmallFileTotalBytes(), e);
                        }
                        if (listener != null) {
                            listener.error(task.getUrl(), task.getSmallFileTotalBytes(), e);
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [warn] task url:" + task.getUrl());
                        Log.v(TAG, "Single Task [warn] task url:" + task.getUrl());
                    }
                }).start();

    }

    /**
     * Simpler single download: autoRetry true allows three automatic retries and false allows
     * none. It has no global-listener lookup, no rename and no cache check, so completed fires as
     * soon as the library finishes writing to path.
     */
    public void download(String url, String path, boolean autoRetry, final DownloadListener listener) {
        FileDownloader.getImpl().stopForeground(true);

        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setAutoRetryTimes(autoRetry ? 3 : 0)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [pending] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                        if (listener != null) {
                            listener.pending(task.getUrl());
                        }
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [connected] task url:" + task.getUrl());
                        if (listener != null) {
                            listener.connected();
                        }
                        Log.v(TAG, "Single Task [connected] task url:" + task.getUrl() + " etag ： " + etag + " isContinue ： " + isContinue + " soFarBytes ： " + soFarBytes + " totalBytes ： " + totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [progress] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                        int percent = (int) ((float) soFarBytes / totalBytes * 100);
                        Log.v(TAG, "Single Task [progress] task url:" + task.getUrl() + " percent ： " + percent);
                        if (listener != null) {
                            listener.progress(percent);
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [blockComplete] task url:" + task.getUrl());
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                        LogHelper.i(TAG, "Single Task [retry] task url:" + task.getUrl());
                        Log.v(TAG, "Single Task [retry] task url:" + task.getUrl() + " Throwable ex : " + ex.toString() + " retryingTimes : " + retryingTimes + " soFarBytes : " + soFarBytes);
                        if (listener != null) {
                            listener.retry(retryingTimes);
                        }
                    }

                    // Unlike the file-name overload, the file stays at path and completion is
                    // passed on directly.
                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [completed] task url:" + task.getUrl());
                        if (listener != null) {
                            listener.completed(task.getUrl(), task.getSmallFileTotalBytes());
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogHelper.i(TAG, "Single Task [paused] task url:" + task.getUrl());
                    }

                    // Only the caller's listener is notified, and no cache check runs on this
                    // path.
                    @Override
                    protected void error(final BaseDownloadTask task, final Throwable e) {
                        LogHelper.i(TAG, "Single Task [error] task url:" + task.getUrl() + " msg:" + e.getMessage());

                        if (listener != null) {
                            listener.error(task.getUrl(), task.getSmallFileTotalBytes(), e);
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        LogHelper.i(TAG, "Single Task [warn] task url:" + task.getUrl());
                        Log.v(TAG, "Single Task [warn] task url:" + task.getUrl());
                    }
                }).start();

    }

    /**
     * Held on the singleton, so the flag persists across all callers until it is set again.
     */
    private boolean useWifi = false;

    public boolean isUseWifi() {
        return useWifi;
    }

    public void setUseWifi(boolean useWifi) {
        this.useWifi = useWifi;
    }

    /**
     * Batch tallies shared by the whole singleton. Starting a second batch before the first ends
     * resets them for both, because both batches write to the same fields.
     */
    private int mWholeMultiTaskCount;
    private int mCompleteMultiTaskCount;
    private int mErrorMultiTaskCount;
    private int mWarnMultiTaskCount;

    /**
     * Queues one task per model and runs them one after another, reporting a single overall result
     * through listener. With an empty list no task events fire, so checkMultiTaskEnd never runs
     * and listener never hears completed or error.
     */
    public void download(final List<CloudBasisModel> urlModelList, final DownloadListener listener) {

        // Resets the tallies before any task starts so checkMultiTaskEnd compares against this
        // batch's size.
        mWholeMultiTaskCount = urlModelList.size();
        mCompleteMultiTaskCount = 0;
        mErrorMultiTaskCount = 0;
        mWarnMultiTaskCount = 0;

        FileDownloadListener multiListener = new FileDownloadListener() {

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogHelper.i(TAG, "Multi Task [pending] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                if (listener != null) {
                    listener.pending(task.getUrl());
                }
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                LogHelper.i(TAG, "Multi Task [connected] task url:" + task.getUrl());
                if (listener != null) {
                    listener.connected();
                }
                Log.v(TAG, "Multi Task [connected] task url:" + task.getUrl() + " etag ： " + etag + " isContinue ： " + isContinue + " soFarBytes ： " + soFarBytes + " totalBytes ： " + totalBytes);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogHelper.i(TAG, "Multi Task [progress] task url:" + task.getUrl() + " soFarBytes:" + soFarBytes + " totalBytes:" + totalBytes);
                int percent = (int) ((float) soFarBytes / totalBytes * 100);
                Log.v(TAG, "Multi Task [progress] task url:" + task.getUrl() + " percent ： " + percent);
                if (listener != null) {
                    listener.progress(percent);
                }
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                LogHelper.i(TAG, "Multi Task [blockComplete] task url:" + task.getUrl());
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                LogHelper.i(TAG, "Multi Task [retry] task url:" + task.getUrl());
                Log.v(TAG, "Multi Task [retry] task url:" + task.getUrl() + " Throwable ex : " + ex.toString() + " retryingTimes : " + retryingTimes + " soFarBytes : " + soFarBytes);
                if (listener != null) {
                    listener.retry(retryingTimes);
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                LogHelper.i(TAG, "Multi Task [completed] task url:" + task.getUrl());
                // The tag set while building tasks is the list index, which links this task back
                // to its model for the path and file name.
                int taskIndex = (Integer) task.getTag();
                // A failed rename counts as an error even though the download itself succeeded, so
                // the batch as a whole then reports error.
                int errorCode = FileManager.renameFile(urlModelList.get(taskIndex).path, FileManager.getDownloadPath(FileDownloadHelper.getAppContext()), urlModelList.get(taskIndex).filename);
                if (errorCode == 1) {
                    mCompleteMultiTaskCount++;
                    Log.v(TAG, "Multi Task [completed] task url:" + task.getUrl());
                } else {
                    mErrorMultiTaskCount++;
                    Log.v(TAG, "Multi Task [error] task url:" + task.getUrl() + " 文件重命名失败");
                }
                checkMultiTaskEnd(task, listener);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogHelper.i(TAG, "Multi Task [paused] task url:" + task.getUrl());
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                LogHelper.i(TAG, "Multi Task [error] task url:" + task.getUrl() + " msg:" + e.getMessage());
                Log.v(TAG, "Multi Task [error] task url:" + task.getUrl() + " Throwable e : " + e.toString());
                // Each terminal callback bumps exactly one counter and then runs the end check, so
                // the sum reaches the list size only once all tasks have ended.
                mErrorMultiTaskCount++;
                checkMultiTaskEnd(task, listener);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                LogHelper.i(TAG, "Multi Task [warn] task url:" + task.getUrl());
                Log.v(TAG, "Multi Task [warn] task url:" + task.getUrl());
                // Warn is counted as a terminal outcome alongside completed and error, so a warned
                // task still lets the batch finish.
                mWarnMultiTaskCount++;
                checkMultiTaskEnd(task, listener);
            }

        };

        // All tasks share multiListener, so each per-task callback above runs once for every task
        // in the batch.
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(multiListener);

        List<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();
        // Task i downloads signedUrl into path and carries i as its tag for the completed
        // callback.
        for (int i = 0; i < urlModelList.size(); i++) {
            BaseDownloadTask task = FileDownloader
                    .getImpl()
                    .create(urlModelList.get(i).signedUrl)
                    .setPath(urlModelList.get(i).path)
                    .setTag(i);
            tasks.add(task);
        }

        // Progress callbacks are switched off for the batch, so listener.progress is not expected
        // to fire here.
        queueSet.disableCallbackProgressTimes();
        // Each task in the batch gets one automatic retry, fewer than the single-download default
        // of three.
        queueSet.setAutoRetryTimes(1);
        // 该方法需要在start任务之前调用
        queueSet.downloadSequentially(tasks);
        queueSet.start();
    }

    /**
     * Sends the batch result once completed, error and warn counts together reach the list size,
     * then clears all four counters. The url and byte count passed on come from whichever task
     * ended last, not from the batch as a whole.
     */
    private void checkMultiTaskEnd(BaseDownloadTask task, DownloadListener listener) {
        // Example: with 3 tasks, 2 completed and 1 error give a sum of 3, so the batch is treated
        // as ended.
        if ((mCompleteMultiTaskCount + mErrorMultiTaskCount + mWarnMultiTaskCount) >= mWholeMultiTaskCount) {
            CacheManager.getInstance().checkHasOutOfCache(FileDownloadHelper.getAppContext());
            if (listener != null) {
               // All completed with no errors or warnings sends completed. Fewer completions with
               // at least one error or warning sends error, as in the 2-completed, 1-error
               // example. Once the sum equals the size, one of the two always applies.
               if ((mCompleteMultiTaskCount == mWholeMultiTaskCount
                        && mErrorMultiTaskCount == 0
                        && mWarnMultiTaskCount == 0)) {
                    listener.completed(task.getUrl(), task.getSmallFileTotalBytes());
               } else if ((mCompleteMultiTaskCount < mWholeMultiTaskCount
                       && (mErrorMultiTaskCount != 0
                        || mWarnMultiTaskCount != 0))) {
                    listener.error(task.getUrl(), task.getSmallFileTotalBytes(), new Throwable("至少一个任务下载失败"));
                }
            }
            // Zeroing mWholeMultiTaskCount means a stray later callback sees a sum of at least 0
            // and enters this block again, this time with all counters at zero.
            mWholeMultiTaskCount = 0;
            mCompleteMultiTaskCount = 0;
            mErrorMultiTaskCount = 0;
            mWarnMultiTaskCount = 0;
        }
    }
}
