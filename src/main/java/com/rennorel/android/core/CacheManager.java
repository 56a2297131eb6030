/*
 * Keeps the download and stream-media folders within a size limit stored in SPManager. Size
 * reports sum the files in both folders. checkHasOutOfCache and clearCache do their file work on
 * one background thread. The trim deletes files oldest-modified first until the total fits.
 * Changing the limit through setCacheMaxSize starts a trim at once.
 */
package com.rennorel.android.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Size limit of downloaded resources and streamed media. The limit is in MB; -1 means no limit.
 * When the cache grows past it, the oldest files go first.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final String KEY_CACHE_MAX_SIZE = "cache_max_size";
    /**
     * 2048 MB, shown as "2G" by getCacheMaxSizeStr.
     */
    private static final int DEFAULT_CACHE_MAX_SIZE = 2048;
    public static final int CACHE_SIZE_UNLIMITED = -1;

    private static volatile CacheManager sInstance;
    /**
     * One thread, so trims and clears run one at a time in the order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static CacheManager getInstance() {
        if (sInstance == null) {
            synchronized (CacheManager.class) {
                if (sInstance == null) {
                    sInstance = new CacheManager();
                }
            }
        }
        return sInstance;
    }

    public interface CacheClearListener {
        void onStart();

        void onSuccess();

        void onFailed();
    }

    public int getCacheMaxSize(Context context) {
        return SPManager.getInstance().getInt(context, KEY_CACHE_MAX_SIZE, DEFAULT_CACHE_MAX_SIZE);
    }

    public void setCacheMaxSize(Context context, int sizeMB) {
        SPManager.getInstance().putInt(context, KEY_CACHE_MAX_SIZE, sizeMB);
        // A trim runs right away, so lowering the limit frees space without waiting for the next
        // check.
        checkHasOutOfCache(context);
    }

    public String getCacheMaxSizeStr(Context context) {
        return getCacheMaxSizeStr(getCacheMaxSize(context));
    }

    public String getCacheMaxSizeStr(int sizeMB) {
        if (sizeMB == CACHE_SIZE_UNLIMITED) {
            return "不限制";
        }
        // 2048 becomes "2G", while 1536 and 512 are not whole gigabytes and become "1536M" and
        // "512M".
        if (sizeMB >= 1024 && sizeMB % 1024 == 0) {
            return (sizeMB / 1024) + "G";
        }
        return sizeMB + "M";
    }

    public long getCachedResSizeInKB(Context context) {
        long bytes = 0;
        for (File dir : cacheDirs(context)) {
            bytes += sizeOf(dir);
        }
        // Integer division drops partial kilobytes: 1500 bytes count as 1 KB.
        return bytes / 1024;
    }

    public String getCachedResSizeStr(Context context) {
        long kb = getCachedResSizeInKB(context);
        // 500 KB shows "500K", 1536 KB shows "1.5M", and 2097152 KB (2048 MB) shows "2.00G".
        // Locale.US keeps a dot as the decimal mark.
        if (kb < 1024) {
            return kb + "K";
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fM", mb);
        }
        return String.format(Locale.US, "%.2fG", mb / 1024.0);
    }

    /**
     * Deletes the oldest cached files until the cache fits the limit (in the background).
     */
    public void checkHasOutOfCache(final Context context) {
        // The limit is read on the caller's thread and captured, so the trim uses the value from
        // the moment it was requested.
        final int maxMB = getCacheMaxSize(context);
        if (maxMB == CACHE_SIZE_UNLIMITED) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Computed in long: 2048 MB is 2147483648 bytes, one more than the largest int.
                long maxBytes = maxMB * 1024L * 1024L;
                List<File> files = new ArrayList<>();
                long total = 0;
                for (File dir : cacheDirs(context)) {
                    collectFiles(dir, files);
                }
                for (File f : files) {
                    total += f.length();
                }
                if (total <= maxBytes) {
                    return;
                }
                File[] sorted = files.toArray(new File[0]);
                // Oldest modification time first, so the files touched least recently go first.
                Arrays.sort(sorted, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(a.lastModified(), b.lastModified());
                    }
                });
                for (File f : sorted) {
                    if (total <= maxBytes) {
                        break;
                    }
                    long len = f.length();
                    // The total drops only when a delete succeeds; a file that cannot be deleted
                    // is skipped and the loop moves to newer files. Empty folders are left in
                    // place.
                    if (f.delete()) {
                        total -= len;
                    }
                }
                LogHelper.i(TAG, "checkHasOutOfCache trimmed to " + total + " bytes, max " + maxBytes);
            }
        });
    }

    public void clearCache(final Context context, final CacheClearListener listener) {
        // onStart runs on the caller's thread; onSuccess and onFailed run on the executor thread.
        if (listener != null) {
            listener.onStart();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first exception stops the loop and reports failure; files already
                    // deleted stay deleted.
                    for (File dir : cacheDirs(context)) {
                        FileManager.deleteFileInDir(dir);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "clearCache " + e.getMessage());
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /**
     * Both the size report and the trim cover exactly these two folders.
     */
    private List<File> cacheDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(FileManager.getDownloadPath(context)));
        dirs.add(new File(FileManager.getStreamMediaCachePath(context)));
        return dirs;
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    private static void collectFiles(File file, List<File> out) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            out.add(file);
            return;
        }
        // An unreadable folder adds no files, so its contents are never trimmed.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                collectFiles(f, out);
            }
        }
    }
}
