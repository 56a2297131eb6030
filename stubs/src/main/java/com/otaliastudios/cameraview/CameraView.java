/*
 * Stand-in for CameraView (com.otaliastudios.cameraview.CameraView, the app's fork with
 * setBizMode). The camera is a device: this view opens and closes like a camera and, while open,
 * delivers preview frames from the run's pose track (PoseTrack) to its FrameProcessors, on the
 * main looper at the track's fps, so advancing the main looper's clock plays the track. Video
 * snapshots create the target file and report start, end and the taken video; when the machine has
 * Debian's ffmpeg, the file is an H.264 MP4 of the recorded length (by the main looper's clock) in
 * the preview's shape, a plain grey picture (else it stays empty: no encoder).
 *
 * Host/test entry: CameraView.deliverPoseTrack(PoseTrack.fromFile(file)) sets the run's track;
 * every camera plays it from its first frame when it opens (an open camera restarts at once).
 * CameraView.CODE_IN_VIEW holds the text of a QR code the host/test holds in front of the camera
 * (the stand-in has no decoder: a scanning page takes the text while its camera is open).
 */
package com.otaliastudios.cameraview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    private static final String TAG = "CameraView";
    private static final int PERMISSION_REQUEST_CODE = 16;

    private static final List<CameraView> sOpenCameras = new ArrayList<>();
    private static PoseTrack sPoseTrack;

    /**
     * Host/test entry: the text of the QR code in front of the camera (null: none). A scanning
     * page takes it (getAndSet(null)) while its camera is open, as a decoder would read it from
     * the picture.
     */
    public static final java.util.concurrent.atomic.AtomicReference<String> CODE_IN_VIEW =
            new java.util.concurrent.atomic.AtomicReference<>();

    private final List<CameraListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<FrameProcessor> mFrameProcessors = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Engine mEngine = Engine.CAMERA1;
    private Mode mMode = Mode.PICTURE;
    private Preview mPreview = Preview.GL_SURFACE;
    private int mSnapshotMaxHeight = Integer.MAX_VALUE;
    private String mBizMode;
    private boolean mOpened;
    private File mVideoFile;
    private long mVideoStartUptime;

    private PoseTrack mPlayingTrack;
    private int mFrameIndex;
    private long mTrackStartUptime;

    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            deliverNextFrame();
        }
    };

    public CameraView(@NonNull Context context) {
        super(context);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the run's pose track (null stops frames). Open cameras restart it from its first frame.
     */
    public static void deliverPoseTrack(@Nullable PoseTrack track) {
        sPoseTrack = track;
        for (CameraView camera : new ArrayList<>(sOpenCameras)) {
            camera.startTrack();
        }
    }

    @Nullable
    public static PoseTrack getPoseTrack() {
        return sPoseTrack;
    }

    /** Cameras open right now (for the host). */
    public static List<CameraView> getOpenCameras() {
        return new ArrayList<>(sOpenCameras);
    }

    public void addCameraListener(@NonNull CameraListener listener) {
        mListeners.add(listener);
    }

    public void addFrameProcessor(@Nullable FrameProcessor processor) {
        if (processor != null) {
            mFrameProcessors.add(processor);
        }
    }

    public void setEngine(@NonNull Engine engine) {
        // Stored and never read: the stub has a single device path, whereas CameraView builds a
        // Camera1 or Camera2 engine from this choice.
        mEngine = engine;
    }

    public void setMode(@NonNull Mode mode) {
        // Stored only and never read, whereas CameraView switches its capture between picture and
        // video by this mode.
        mMode = mode;
    }

    public void setPreview(@NonNull Preview preview) {
        // Stored only: no preview surface is created, and takeVideoSnapshot does not check it,
        // while CameraView supports video snapshots only with GL_SURFACE.
        mPreview = preview;
    }

    public void setSnapshotMaxHeight(int maxHeight) {
        // Stored only: the encoded video always takes the pose track's frame size, while
        // CameraView scales snapshots down to this height.
        mSnapshotMaxHeight = maxHeight;
    }

    /** The fork's business mode ("accompany", "discipline"): kept for the caller, no device effect. */
    public void setBizMode(String bizMode) {
        mBizMode = bizMode;
    }

    public String getBizMode() {
        return mBizMode;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open() {
        if (mOpened) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Like the SDK: ask the hosting activity and stay closed; the page opens again on grant.
            Activity activity = findActivity(getContext());
            if (activity != null) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
            }
            Log.w(TAG, "open: camera permission not granted");
            return;
        }
        mOpened = true;
        sOpenCameras.add(this);
        final CameraOptions options = new CameraOptions(currentFrameSize());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : mListeners) {
                    listener.onCameraOpened(options);
                }
            }
        });
        startTrack();
    }

    public void close() {
        if (!mOpened) {
            return;
        }
        if (isTakingVideo()) {
            stopVideo();
        }
        mHandler.removeCallbacks(mFrameTick);
        mPlayingTrack = null;
        mOpened = false;
        sOpenCameras.remove(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : mListeners) {
                    listener.onCameraClosed();
                }
            }
        });
    }

    public void destroy() {
        close();
        mListeners.clear();
        mFrameProcessors.clear();
    }

    public boolean isTakingVideo() {
        return mVideoFile != null;
    }

    /** Starts a video snapshot into {@code file}; the file is created (no encoder: it stays empty). */
    public void takeVideoSnapshot(@NonNull File file) {
        if (isTakingVideo()) {
            return;
        }
        if (!mOpened) {
            dispatchError(new CameraException("takeVideoSnapshot: camera not open",
                    CameraException.REASON_VIDEO_FAILED));
            return;
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            dispatchError(new CameraException("takeVideoSnapshot: " + e, CameraException.REASON_VIDEO_FAILED));
            return;
        }
        mVideoFile = file;
        mVideoStartUptime = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : mListeners) {
                    listener.onVideoRecordingStart();
                }
            }
        });
    }

    public void stopVideo() {
        if (mVideoFile == null) {
            return;
        }
        // Runs ffmpeg on the caller's thread and waits for it to exit, so stopVideo blocks until
        // the file is written; CameraView finishes encoding in the background and reports
        // onVideoTaken later.
        encodeVideo(mVideoFile, SystemClock.uptimeMillis() - mVideoStartUptime);
        final VideoResult result = new VideoResult(mVideoFile);
        mVideoFile = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : mListeners) {
                    listener.onVideoRecordingEnd();
                }
                for (CameraListener listener : mListeners) {
                    listener.onVideoTaken(result);
                }
            }
        });
    }

    /** Writes the recording (at least one frame) with ffmpeg; without one the file stays empty. */
    private void encodeVideo(File file, long durationMs) {
        Size frame = currentFrameSize();
        boolean portrait = getHeight() >= getWidth();
        int width = portrait ? Math.min(frame.getWidth(), frame.getHeight()) : Math.max(frame.getWidth(), frame.getHeight());
        int height = portrait ? Math.max(frame.getWidth(), frame.getHeight()) : Math.min(frame.getWidth(), frame.getHeight());
        // Unlike CameraView, which records the preview picture, the content is a grey colour
        // source at 30 fps; durations under 34 ms are raised to 34 ms, so at 30 fps (33.3 ms a
        // frame) at least one frame is written.
        String source = "color=c=gray:s=" + width + "x" + height + ":r=30:d=" + Math.max(durationMs, 34) / 1000.0;
        try {
            Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                    "-i", source, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Log.i(TAG, "video " + file.getName() + ": " + durationMs + " ms, ffmpeg exit " + process.waitFor());
        } catch (IOException e) {
            Log.w(TAG, "video " + file.getName() + " left empty: no ffmpeg");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void dispatchError(final CameraException exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : mListeners) {
                    listener.onCameraError(exception);
                }
            }
        });
    }

    private Size currentFrameSize() {
        PoseTrack track = sPoseTrack;
        return track == null ? new Size(640, 480) : new Size(track.width, track.height);
    }

    private void startTrack() {
        mHandler.removeCallbacks(mFrameTick);
        mPlayingTrack = sPoseTrack;
        mFrameIndex = 0;
        if (!mOpened || mPlayingTrack == null) {
            return;
        }
        mTrackStartUptime = SystemClock.uptimeMillis();
        mHandler.post(mFrameTick);
    }

    private void deliverNextFrame() {
        PoseTrack track = mPlayingTrack;
        if (!mOpened || track == null) {
            return;
        }
        if (mFrameIndex >= track.frameCount()) {
            if (!track.loop || track.frameCount() == 0) {
                mPlayingTrack = null;
                return;
            }
            mTrackStartUptime += track.frameCount() * 1000L / track.fps;
            mFrameIndex = 0;
        }
        byte[] data = track.makeFrameData(mFrameIndex);
        long time = mTrackStartUptime + mFrameIndex * 1000L / track.fps;
        Frame frame = new Frame(data, new Size(track.width, track.height), time);
        mFrameIndex++;
        // Every processor gets the same Frame in turn, and the frame is never released afterwards,
        // while CameraView calls processors on a background thread and recycles the frame once
        // they return.
        for (FrameProcessor processor : mFrameProcessors) {
            processor.process(frame);
        }
        if (mOpened && mPlayingTrack == track) {
            mHandler.postAtTime(mFrameTick, mTrackStartUptime + mFrameIndex * 1000L / track.fps);
        }
    }

    @Nullable
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
