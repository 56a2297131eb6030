/*
 * Resolves named app folders, creating them on demand, and offers small file operations on them. A
 * download is written first as a .tmp file in the save folder and renamed into the download folder
 * only after the whole stream has been copied, so the download folder holds only complete files.
 * No method lets an exception out: each one logs and returns null, false, a status code or an
 * error text instead.
 */
package com.rennorel.android.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * App folders under the app's external files dir (internal files dir when there is none) and
 * small file helpers.
 */
public class FileManager {

    private static final String TAG = "FileManager";

    private static final String DIR_DOWNLOAD = "download";
    private static final String DIR_SAVE = "save";
    private static final String DIR_STREAM_MEDIA_CACHE = "stream_media_cache";
    private static final String DIR_UPDATE_APP = "update_app";
    private static final String DIR_DANCE_MENU = "dance_menu";

    /**
     * Finished downloads (resources looked up by file name).
     */
    public static String getDownloadPath(Context context) {
        return getExternalFilesDir(context, DIR_DOWNLOAD);
    }

    /**
     * Downloads in progress; moved to the download path when complete.
     */
    public static String getSavePath(Context context) {
        return getExternalFilesDir(context, DIR_SAVE);
    }

    public static String getStreamMediaCachePath(Context context) {
        return getExternalFilesDir(context, DIR_STREAM_MEDIA_CACHE);
    }

    public static String getUpdateAppFilePath(Context context) {
        return getExternalFilesDir(context, DIR_UPDATE_APP);
    }

    public static String getDanceMenuCoverLocalPath(Context context) {
        // Only the folder is created, not the cover file; check it with fileIsExists before
        // reading.
        return getExternalFilesDir(context, DIR_DANCE_MENU) + File.separator + "cover.jpg";
    }

    /**
     * The folder with that name in the app's files, created if missing.
     */
    public static String getExternalFilesDir(Context context, String name) {
        // Context.getExternalFilesDir returns null when shared storage is unavailable; the
        // fallback then uses the same name under the internal files dir.
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True for a null/empty path or a file that does not exist.
     */
    public static boolean illegal(String path) {
        return path == null || path.length() == 0 || !new File(path).exists();
    }

    public static boolean illegal(File file) {
        return file == null || !file.exists();
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteDir(File dir) {
        // Works in recursion with deleteFileInDir: the children are removed first so that
        // File.delete() on the folder, which fails on a non-empty folder, can succeed.
        if (dir == null || !dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            deleteFileInDir(dir);
        }
        dir.delete();
    }

    /**
     * Deletes what the folder holds and keeps the folder.
     */
    public static void deleteFileInDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error or when the path is not a folder.
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteDir(f);
        }
    }

    public static String readSDFile(File file) {
        if (illegal(file)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Reads as UTF-8 in 4096-char chunks. Null means the file is missing or unreadable, while
        // an empty file returns "".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            LogHelper.e(TAG, "readSDFile " + e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /**
     * Overwrites rather than appends. A null content writes an empty file, the parent folders are
     * created first, and a write error is only logged, so the caller is not told.
     */
    public static void writeSDFile(File file, String content) {
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content == null ? "" : content);
        } catch (IOException e) {
            LogHelper.e(TAG, "writeSDFile " + e.getMessage());
        }
    }

    /**
     * Moves the file at src into dir under name. 1 = moved; 0 = no source; -1 = move failed.
     */
    public static int renameFile(String src, String dir, String name) {
        // A null src is mapped to a null File so that illegal(File) reports it as code 0.
        File srcFile = src == null ? null : new File(src);
        if (illegal(srcFile)) {
            return 0;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // name may hold separators: "a/b.mp3" lands in dir/a, so the real parent is created as
        // well.
        File dest = new File(dirFile, name);
        File destParent = dest.getParentFile();
        if (destParent != null && !destParent.exists()) {
            destParent.mkdirs();
        }
        // An existing target is removed first so the move replaces it; a failed renameTo, such as
        // one across file systems, returns -1.
        if (dest.exists()) {
            dest.delete();
        }
        return srcFile.renameTo(dest) ? 1 : -1;
    }

    /**
     * Saves the stream as the download file named key. "1" = saved, otherwise the error text.
     */
    public static String saveFile(Context context, InputStream inputStream, String key) {
        // Returns an error text rather than throwing; callers compare the result against "1".
        if (inputStream == null || key == null) {
            return "inputStream or key is null";
        }
        File dest = new File(getDownloadPath(context), key);
        // The key may hold separators for the final file, but the temp name flattens them.
        // "songs/a.mp3" is written to save/songs_a.mp3.tmp, so every temp file sits directly in
        // the save folder.
        File temp = new File(getSavePath(context), key.replace(File.separatorChar, '_') + ".tmp");
        File destParent = dest.getParentFile();
        if (destParent != null && !destParent.exists()) {
            destParent.mkdirs();
        }
        // If the copy fails, the partial temp file is deleted, the destination is left untouched,
        // and the exception message is returned ("null" when it has none).
        try (FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = inputStream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            temp.delete();
            return String.valueOf(e.getMessage());
        } finally {
            // The input stream is closed here in every case, so the caller hands over its
            // ownership.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        // The old file is deleted only after a full copy, so a failed download leaves an earlier
        // complete file in place.
        if (dest.exists()) {
            dest.delete();
        }
        return temp.renameTo(dest) ? "1" : "rename failed";
    }

    /**
     * Unpacks the zip file into dir. Entries that would land outside dir are refused.
     */
    public static boolean unzip(String dir, String zipFile) {
        if (illegal(zipFile)) {
            return false;
        }
        File outDir = new File(dir);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
            // test for "/data/out".
            String root = outDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                // Canonical paths resolve ".." and symbolic links, so an entry such as "../x.txt"
                // resolves outside dir and is skipped while the rest unpacks.
                File out = new File(outDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    LogHelper.e(TAG, "unzip skips " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    // zis.read returns -1 at the end of the current entry, not at the end of the
                    // archive, so each entry is copied on its own.
                    while ((n = zis.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                    }
                }
            }
            // Returns true even when entries were skipped. An I/O error stops unpacking and
            // returns false, and the files already written stay in place.
            return true;
        } catch (IOException e) {
            LogHelper.e(TAG, "unzip " + e.getMessage());
            return false;
        }
    }

    /**
     * Paths of all files under the lottie folder (logged).
     */
    public static List<String> getLottieResFileList(String dir) {
        // A missing dir gives an empty list; the order follows listFiles and is not sorted.
        List<String> list = new ArrayList<>();
        collect(new File(dir), list);
        LogHelper.i(TAG, "getLottieResFileList " + list);
        return list;
    }

    private static void collect(File file, List<String> list) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    collect(f, list);
                }
            }
        } else {
            list.add(file.getAbsolutePath());
        }
    }
}
