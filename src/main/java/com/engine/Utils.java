/*
 * Concatenates a list of files byte for byte into one output file, creating its directory when
 * needed.
 */
package com.engine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 录制用到的文件工具
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * 按顺序把各个片段文件首尾相接写入 outFile；不存在的片段跳过
     */
    public static void mergeFile(String[] parts, String outFile) {
        // Example: parts {a (3 bytes), null, b (2 bytes)} → an outFile of 5 bytes, a then b.
        // outFile is truncated first, and directories are skipped like missing files.
        File out = new File(outFile);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if it fails, opening the output throws and the
            // error is logged.
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buffer = new byte[64 * 1024];
            for (String part : parts) {
                if (part == null) {
                    continue;
                }
                File file = new File(part);
                if (!file.isFile()) {
                    Log.i(TAG, "mergeFile skip " + part);
                    continue;
                }
                InputStream is = new FileInputStream(file);
                try {
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    is.close();
                }
            }
            os.flush();
        } catch (IOException e) {
            // After an I/O error the output keeps whatever was written so far, and no exception
            // reaches the caller.
            Log.i(TAG, "mergeFile error " + e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
