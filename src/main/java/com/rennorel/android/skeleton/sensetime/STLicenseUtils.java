/*
 * Checks that the license asset is present and non-empty. checkLicense reads the whole asset
 * through readLicense and logs the outcome; only the length is tested, never the content.
 */
package com.rennorel.android.skeleton.sensetime;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SenseTime 人体检测 SDK 的授权检查：SDK 需要打包在 assets 里的授权文件。
 * 授权文件不存在、读不出或为空时检查不通过。
 */
public class STLicenseUtils {
    private static final String TAG = "STLicenseUtils";
    public static final String LICENSE_NAME = "SenseME.lic";

    public static boolean checkLicense(Context context) {
        if (context == null) {
            return false;
        }
        // readLicense returns null when the asset cannot be opened or read, and an empty array for
        // an empty file; both fail the check.
        byte[] license = readLicense(context);
        if (license == null || license.length == 0) {
            LogUtils.i(TAG, "license file %s missing or empty", LICENSE_NAME);
            return false;
        }
        LogUtils.i(TAG, "license file %s loaded, %d bytes", LICENSE_NAME, license.length);
        return true;
    }

    private static byte[] readLicense(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(LICENSE_NAME);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1, so a file of any size ends up
            // whole in memory.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream stays null when open itself failed, so close is attempted only on a
            // stream that was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
