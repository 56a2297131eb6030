/*
 * Builds file locations and reads metadata for in-room self-recording. Intermediate audio and
 * video use fixed names in a temp folder, recorded segments go to a camera folder, and results are
 * timestamped in a result folder, all under FileManager.getExternalFilesDir for the application.
 * It also sums segment durations and decides from course type and a remote flag whether recording
 * is on.
 */
package com.rennorel.android.common;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.core.FileManager;
import com.engine.VideoRecordEngine;

import java.io.File;

public class BizRecordManager {

    public static final String TAG = "BizRecordManager";

    private static final String FOLDER_RECORD_TEMP = "record_temp";
    private static final String FOLDER_RECORD_RESULT = "record_result";
    private static final String FOLDER_RECORD_CAMERA = "record_camera";
    private static final String PATH_BACKGROUND_MP3 = "background.mp3";
    private static final String PATH_BACKGROUND_INTERCEPT_MP3 = "background_intercept.mp3";
    private static final String PATH_USER_MP4 = "tsOutput.mp4";
    private static final String PATH_USER_TRANSPOSE_MP4 = "tsOutputTranspose.mp4";
    private static final String PATH_USER_SCALE_MP4 = "tsOutputScale.mp4";
    private static final String PATH_RESULT_MP4 = "result.mp4";
    private static final String PATH_VIDEO_INTERCEPT_MP4 = "tsOutputIntercept.mp4";

    public static void init() {
        VideoRecordEngine.getInstance().init(BizApplication.getInstance());
    }

    /**
     * Removes the temp and camera folders only; files in the result folder are kept.
     */
    public static void clearTempFolder() {
        FileManager.deleteDir(new File(FileManager.getExternalFilesDir(
                BizApplication.getInstance(), FOLDER_RECORD_TEMP)));
        FileManager.deleteDir(new File(FileManager.getExternalFilesDir(
                BizApplication.getInstance(), FOLDER_RECORD_CAMERA)));
    }

    public static String getCameraRecordPath() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_CAMERA);
    }

    /**
     * The names are fixed, so each call returns the same path and a new recording overwrites the
     * previous intermediate files.
     */
    public static String getBackgroundMP3Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_BACKGROUND_MP3;
    }

    public static String getBackgroundInterceptMP3Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_BACKGROUND_INTERCEPT_MP3;
    }

    public static String getUserMP4Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_USER_MP4;
    }

    public static String getUserTransposeMP4Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_USER_TRANSPOSE_MP4;
    }

    public static String getUserScaleMP4Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_USER_SCALE_MP4;
    }

    public static String getVideoInterceptMP4() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_TEMP)
                + File.separator + PATH_VIDEO_INTERCEPT_MP4;
    }

    /**
     * The current time prefixes the name, for example "1700000000123result.mp4". Each call yields
     * a new name, so a caller must keep the returned value instead of calling again.
     */
    public static String getResultMP4Path() {
        return FileManager.getExternalFilesDir(BizApplication.getInstance(), FOLDER_RECORD_RESULT)
                + File.separator + System.currentTimeMillis() + PATH_RESULT_MP4;
    }

    /**
     * Returns the raw metadata string, which may be null when the key is absent. Exceptions from
     * setDataSource on an unreadable path are not caught here.
     */
    public static String getVideoHeight(String pFilePath) {
        MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
        videoRetriever.setDataSource(pFilePath);
        String height = videoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return height;
    }

    public static String getVideoWidth(String pFilePath) {
        MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
        videoRetriever.setDataSource(pFilePath);
        String width = videoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        return width;
    }

    /**
     * The duration string is in milliseconds.
     */
    public static String getVideoDuration(String pFilePath) {
        MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
        videoRetriever.setDataSource(pFilePath);
        String duration = videoRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return duration;
    }

    /**
     * True when the camera folder passes FileManager.illegal and lists at least one entry of any
     * kind.
     */
    public static boolean recordCheck() {
        File file = new File(getCameraRecordPath());
        if (FileManager.illegal(file)) {
            return false;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Sums segment durations in milliseconds: segments of 3000 and 4500 give 7500. Entries that
     * FileManager.illegal rejects and segments without a duration are skipped. Any exception, such
     * as an unreadable segment, returns 0 for the whole total rather than a partial sum.
     */
    public static int getUserVideoDuration() {
        try {
            File file = new File(getCameraRecordPath());
            if (FileManager.illegal(file)) {
                return 0;
            }
            File[] files = file.listFiles();
            if (files == null) {
                return 0;
            }
            int videoTotalTime = 0;
            for (File videoPart: files) {
                if (FileManager.illegal(videoPart)) {
                    continue;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPart.getAbsolutePath());
                String videoPartDuration = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(videoPartDuration)) {
                    int duration = Integer.parseInt(videoPartDuration);
                    videoTotalTime = videoTotalTime + duration;
                }
            }
            return videoTotalTime;
        } catch (Exception e) {
            return 0;
        }
    }

    // 判断舞房是否需要开启自拍录屏
    public static boolean isOpen() {
        // Checks run in order and the first match returns false; only a course that passes all
        // three reaches the remote RobustParser flag.
        if (YSBSCourseService.getInstance().isJustDanceWithoutTVLandscape()) {
            // 竖屏舞房只有2p，不能进行录屏
            return false;
        }
        if (YSBSCourseService.getInstance().isTaskDance()) {
            // 健身舞或者健身课不开启录屏
            return false;
        }
        if (!YSBSCourseService.getInstance().isWLQK()) {
            // 科普舞房不开启录屏功能
            return false;
        }
        return RobustParser.getInstance().getJustDanceCanRecordScreen();
    }
}
