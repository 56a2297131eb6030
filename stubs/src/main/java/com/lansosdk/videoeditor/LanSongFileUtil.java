/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor): the SDK's work folder
 * (DEFAULT_DIR, ending in "/") and a file check.
 */
package com.lansosdk.videoeditor;

import java.io.File;

public class LanSongFileUtil {
    public static String DEFAULT_DIR;

    /** Makes dir the work folder, creating it if needed. */
    public static void setFileDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            return;
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        DEFAULT_DIR = dir;
    }

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** True when every path names an existing file (and there is at least one). */
    public static boolean filesExist(String[] paths) {
        if (paths == null || paths.length == 0) {
            return false;
        }
        for (String path : paths) {
            if (!fileExist(path)) {
                return false;
            }
        }
        return true;
    }
}
