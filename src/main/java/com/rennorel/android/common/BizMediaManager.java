/*
 * Registers an MP4 file with the Android media store. It builds name, time, path and size columns
 * from the file, adds width, height and duration read from the file's metadata, and inserts a row
 * into the external video collection. Errors are only logged, so the caller gets no signal whether
 * the insert happened.
 */
package com.rennorel.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;

import com.rennorel.android.core.FileManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.io.File;

public class BizMediaManager {

    private static final String TAG = "BizMediaManager";

    public static void insertMP4VideoToMediaStore(Context context, String videoAbsPath) {
        // Paths that FileManager.illegal rejects return without inserting anything.
        if (FileManager.illegal(videoAbsPath)) {
            return;
        }
        // Any failure abandons the whole insert. A metadata key that is absent returns null, and
        // Integer.parseInt(null) throws NumberFormatException, which lands in the catch below.
        try {
            long timeCurrentMillis = System.currentTimeMillis();
            ContentValues values = initCommonContentValues(videoAbsPath, timeCurrentMillis);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The taken time is added only from Android 10 on, in milliseconds, unlike the
                // second-based dates set in initCommonContentValues.
                values.put(MediaStore.Images.Media.DATE_TAKEN, timeCurrentMillis);
            }
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoAbsPath);
            String wStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int width = Integer.parseInt(wStr);
            int height = Integer.parseInt(hStr);
            int duration = Integer.parseInt(durationStr);
            // Duration is in milliseconds and is stored only when it is positive and on Android 10
            // or later.
            if (duration > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.DURATION, duration);
            }
            // Width and height that are zero or negative are left out instead of being stored.
            if (width > 0) {
                values.put(MediaStore.Video.Media.WIDTH, width);
            }
            if (height > 0) {
                values.put(MediaStore.Video.Media.HEIGHT, height);
            }
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "insertMP4VideoToMediaStore error " + e.toString());
        }
    }

    /**
     * Fills the columns shared by images and video; the time is passed in milliseconds and stored in
     * seconds, and SIZE is the file length in bytes.
     */
    private static ContentValues initCommonContentValues(String absPath, long timeCurrentMillis) {
        ContentValues values = new ContentValues();
        File imgFile = new File(absPath);
        values.put(MediaStore.Images.ImageColumns.TITLE, imgFile.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imgFile.getName());
        // Integer division truncates: 1700000000999 ms is stored as 1700000000 s.
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeCurrentMillis / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeCurrentMillis / 1000);
        values.put(MediaStore.Images.ImageColumns.DATA, imgFile.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, imgFile.length());
        return values;
    }
}
