/*
 * Stand-in for the LanSo video editor SDK (com.lansosdk.videoeditor.VideoEditor, a native ffmpeg,
 * not served by any registry). executeVideoEditor hands its ffmpeg command line to the machine's
 * ffmpeg (Debian package "ffmpeg") and returns its exit code as the SDK returns ffmpeg's: 0 =
 * done. It adds "-nostdin -y" (no questions, overwrite, as the embedded ffmpeg never asks). Without
 * an ffmpeg on the PATH, or after cancel(), the result is -1. Progress is read from ffmpeg's
 * "time=" lines against the input's "Duration:".
 */
package com.lansosdk.videoeditor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoEditor {
    private static final String TAG = "LanSoVideoEditor";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private onVideoEditorProgressListener mProgressListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Process mProcess;
    private volatile boolean mCancelled;

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
        mProgressListener = listener;
    }

    /** Stops the running command; executeVideoEditor then returns -1. */
    public void cancel() {
        mCancelled = true;
        Process process = mProcess;
        if (process != null) {
            process.destroy();
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    /** Runs ffmpeg with cmd (its arguments, without the program name); blocks until it ends. */
    public int executeVideoEditor(String[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return -1;
        }
        mCancelled = false;
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.add("-y");
        for (String arg : cmd) {
            command.add(arg);
        }
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "no ffmpeg to run " + command, e);
            return -1;
        }
        mProcess = process;
        double duration = 0;
        int lastPercent = -1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            int c;
            // ffmpeg ends its progress lines with '\r', its other lines with '\n'
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                if (duration <= 0) {
                    Matcher d = DURATION.matcher(text);
                    if (d.find()) {
                        duration = seconds(d);
                    }
                }
                Matcher t = TIME.matcher(text);
                if (duration > 0 && t.find()) {
                    int percent = (int) Math.min(100, seconds(t) * 100 / duration);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }
            }
            int code = process.waitFor();
            Log.i(TAG, "ffmpeg exit " + code + " for " + command);
            if (mCancelled) {
                return -1;
            }
            if (code == 0 && lastPercent < 100) {
                notifyProgress(100);
            }
            return code;
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg output", e);
            return mCancelled ? -1 : waitQuietly(process);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            mProcess = null;
        }
    }

    private static int waitQuietly(Process process) {
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private void notifyProgress(final int percent) {
        final onVideoEditorProgressListener listener = mProgressListener;
        if (listener == null) {
            return;
        }
        // the SDK reports progress on the thread that made the editor's handler (the main one)
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(VideoEditor.this, percent);
            }
        });
    }

    /**
     * Runs cmd (which names no output) writing to a new MP4 in the work folder, with the software
     * H.264 encoder; returns that file, or null when ffmpeg failed.
     */
    public String executeAutoSwitch(List<String> cmd) {
        if (cmd == null) {
            return null;
        }
        String dir = LanSongFileUtil.DEFAULT_DIR != null ? LanSongFileUtil.DEFAULT_DIR : System.getProperty("java.io.tmpdir") + "/";
        new File(dir).mkdirs();
        String outPath = dir + System.currentTimeMillis() + ".mp4";
        List<String> command = new ArrayList<>(cmd);
        command.add("-c:v");
        command.add("libx264");
        command.add(outPath);
        int code = executeVideoEditor(command.toArray(new String[0]));
        if (code == 0) {
            return outPath;
        }
        new File(outPath).delete();
        return null;
    }
}
