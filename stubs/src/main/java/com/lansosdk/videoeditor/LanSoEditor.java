/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor, native ffmpeg, not served by
 * any registry): initSDK sets the default work folder (external cache "lansongBox/") when none is
 * set yet. The editing itself runs through Debian's ffmpeg (see VideoEditor).
 */
package com.lansosdk.videoeditor;

import android.content.Context;

import java.io.File;

public class LanSoEditor {

    public static synchronized void initSDK(Context context, String key) {
        if (context != null && LanSongFileUtil.DEFAULT_DIR == null) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            LanSongFileUtil.setFileDir(new File(base, "lansongBox").getAbsolutePath() + "/");
        }
    }
}
