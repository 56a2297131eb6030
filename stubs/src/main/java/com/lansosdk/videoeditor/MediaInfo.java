/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor.MediaInfo): the streams of a
 * media file. prepare() asks the machine's ffprobe (Debian package "ffmpeg"); without one it reads
 * the tracks with android.media.MediaExtractor. aCodecName is ffmpeg's codec name ("aac", "mp3"...).
 */
package com.lansosdk.videoeditor;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Only the first audio and the first video codec names are kept. prepare gives false for a missing
 * path or when no stream is found. When ffprobe starts but exits with a nonzero code, prepare
 * gives false and does not fall back to MediaExtractor.
 */
public class MediaInfo {
    private static final String TAG = "LanSoMediaInfo";

    public final String filePath;
    public String aCodecName;
    public String vCodecName;

    public MediaInfo(String path) {
        filePath = path;
    }

    public boolean prepare() {
        if (filePath == null || !new File(filePath).isFile()) {
            return false;
        }
        Boolean probed = probeWithFfprobe();
        if (probed != null) {
            return probed;
        }
        return probeWithExtractor();
    }

    /** null when there is no ffprobe to ask. */
    private Boolean probeWithFfprobe() {
        Process process;
        try {
            process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name",
                    "-of", "csv=p=0", filePath).redirectErrorStream(true).start();
        } catch (IOException e) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // each line: codec_name,codec_type
                String[] parts = line.trim().split(",");
                if (parts.length < 2) {
                    continue;
                }
                if ("audio".equals(parts[1]) && aCodecName == null) {
                    aCodecName = parts[0];
                } else if ("video".equals(parts[1]) && vCodecName == null) {
                    vCodecName = parts[0];
                }
            }
            return process.waitFor() == 0 && (aCodecName != null || vCodecName != null);
        } catch (IOException e) {
            Log.e(TAG, "ffprobe", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean probeWithExtractor() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filePath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("audio/") && aCodecName == null) {
                    aCodecName = codecName(mime);
                } else if (mime.startsWith("video/") && vCodecName == null) {
                    vCodecName = codecName(mime);
                }
            }
            return aCodecName != null || vCodecName != null;
        } catch (Exception e) {
            Log.e(TAG, "MediaExtractor " + filePath, e);
            return false;
        } finally {
            extractor.release();
        }
    }

    private static String codecName(String mime) {
        switch (mime) {
            case MediaFormat.MIMETYPE_AUDIO_AAC:
                return "aac";
            case MediaFormat.MIMETYPE_AUDIO_MPEG:
                return "mp3";
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                return "h264";
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                return "hevc";
            default:
                return mime.substring(mime.indexOf('/') + 1);
        }
    }
}
