/*
 * Records camera preview frames and microphone audio in parallel into two raw files. start
 * launches one encoder thread and one audio thread that share the volatile isRecording flag, and
 * returns a listener for the camera callback to feed. Frames pass through the bounded frameQueue
 * to encodeVideo, which rotates each one, converts NV21 to NV12 and writes the encoder output
 * through drainEncoder. stop clears the flag; the encoder then queues end-of-stream once the queue
 * is empty, and both threads close their files. The encoder thread also clears the flag when it
 * ends, so an encoder failure stops audio too, and a new start overwrites both paths.
 */
package com.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 录制一段视频：相机预览帧（NV21）旋转后编码成 H.264 裸流写入 videoPath，
 * 同时用麦克风录 PCM 写入 audioPath。
 */
public class RecordUtil {
    private static final String TAG = "RecordUtil";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Nominal rate used for the encoder format and for timestamps: each frame is stamped 1,000,000
     * / 25 = 40,000 µs after the previous one, whatever the real camera rate is.
     */
    private static final int FRAME_RATE = 25;
    /**
     * Asks the encoder for one key frame per second.
     */
    private static final int I_FRAME_INTERVAL = 1;
    private static final int SAMPLE_RATE = 44100;
    /**
     * 10 ms wait for encoder buffers; it also sets the pace of the end-of-stream drain in
     * encodeVideo.
     */
    private static final long TIMEOUT_US = 10000;

    private final String videoPath;
    private final String audioPath;
    private final int width;
    private final int height;
    private final int rotation;
    private final boolean isFrontCamera;

    /**
     * Written by start, stop and the end of encodeVideo, and read by both worker threads and the
     * frame listener; volatile so each thread sees a change without locking.
     */
    private volatile boolean isRecording = false;
    /**
     * Holds at most 10 frames between the camera callback and the encoder; start clears leftovers
     * from an earlier run.
     */
    private final BlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(10);
    private Thread videoThread;
    private Thread audioThread;

    public interface OnPreviewFrameListener {
        void onPreviewFrame(byte[] data);
    }

    /**
     * @param width         预览帧宽
     * @param height        预览帧高
     * @param rotation      帧顺时针旋转角度（0/90/180/270）
     * @param isFrontCamera 前置摄像头画面需要左右镜像
     */
    public RecordUtil(String videoPath, String audioPath, int width, int height, int rotation, boolean isFrontCamera) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.isFrontCamera = isFrontCamera;
    }

    /**
     * The flag is set before the threads start so their loops run at once; the returned listener
     * is the only path by which frames reach the encoder.
     */
    public OnPreviewFrameListener start() {
        isRecording = true;
        frameQueue.clear();
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeVideo();
            }
        }, "RecordUtil-video");
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "RecordUtil-audio");
        videoThread.start();
        audioThread.start();
        return new OnPreviewFrameListener() {
            @Override
            public void onPreviewFrame(byte[] data) {
                // 编码跟不上时丢帧
                if (isRecording && data != null && data.length >= width * height * 3 / 2) {
                    // offer returns false at once when the queue is full, and the array is queued
                    // as is, with no copy made here.
                    frameQueue.offer(data);
                }
            }
        };
    }

    /**
     * Waits at most 2 s per thread, so it can return while a thread is still finishing: the audio
     * loop stops at its next read, and the encoder stops once end-of-stream has been queued and
     * drained.
     */
    public void stop() {
        isRecording = false;
        join(videoThread);
        join(audioThread);
        videoThread = null;
        audioThread = null;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Skips joining the calling thread itself, which would only wait on itself; an interrupt is
     * re-asserted so the caller still sees it.
     */
    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encodeVideo() {
        // For 90 or 270 the encoded frame is the preview turned on its side, e.g. a 1280x720
        // preview → 720x1280 output.
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        MediaCodec codec = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(videoPath);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, outWidth, outHeight);
            // Semi-planar 4:2:0 is the NV12 layout that rotateNV21ToNV12 produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Bit rate grows with pixel count: 720*1280*3 = 2,764,800 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, outWidth * outHeight * 3);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long frameIndex = 0;
            boolean inputDone = false;
            int drainAfterEnd = 0;
            while (true) {
                if (!inputDone) {
                    // The short poll keeps the loop draining output even when no frame arrives.
                    byte[] frame = frameQueue.poll(20, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        int index = codec.dequeueInputBuffer(TIMEOUT_US);
                        // If no input buffer frees up within 10 ms, the frame already polled is
                        // dropped.
                        if (index >= 0) {
                            byte[] nv12 = rotateNV21ToNV12(frame, width, height, rotation, isFrontCamera);
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            buffer.put(nv12);
                            // Timestamps come from the frame count, not from clock time.
                            codec.queueInputBuffer(index, 0, nv12.length, frameIndex * 1000000L / FRAME_RATE, 0);
                            frameIndex++;
                        }
                    } else if (!isRecording) {
                        int index = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            codec.queueInputBuffer(index, 0, 0, frameIndex * 1000000L / FRAME_RATE,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                // Output is drained on every pass so the encoder's input buffers get freed.
                if (drainEncoder(codec, info, out)) {
                    break;
                }
                // 结束标记送入后最多再等约 2 秒取完剩余数据
                if (inputDone && ++drainAfterEnd > 200) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including opening the file or creating the codec, ends encoding and
            // falls through to cleanup.
            Log.i(TAG, "encodeVideo error " + e.getMessage());
        } finally {
            if (codec != null) {
                try {
                    // stop can throw if the codec never started; release still runs after it.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            closeQuietly(out);
            // Clearing the flag here also ends the audio loop and makes the frame listener reject
            // new frames.
            isRecording = false;
        }
    }

    /**
     * 取出编码好的数据写入文件，遇到结束标记返回 true
     */
    private static boolean drainEncoder(MediaCodec codec, MediaCodec.BufferInfo info, FileOutputStream out) throws IOException {
        // Takes everything the encoder has ready; a negative index, meaning nothing ready or a
        // format or buffer change, ends this round.
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index < 0) {
                return false;
            }
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Every buffer that holds data is written, codec-config data included, so the file is
            // a bare H.264 stream.
            if (buffer != null && info.size > 0) {
                byte[] data = new byte[info.size];
                // Reads exactly info.size bytes, starting at info.offset.
                buffer.position(info.offset);
                buffer.get(data, 0, info.size);
                out.write(data);
            }
            // The buffer goes back to the codec even when it is empty; false means it is not
            // rendered.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    /**
     * Captures mono 16-bit PCM at 44100 Hz, 88,200 bytes per second, with no header, until
     * isRecording clears or a read fails.
     */
    private void recordAudio() {
        AudioRecord audioRecord = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(audioPath);
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least 4096 bytes even when the reported minimum is smaller; a negative error
            // value from getMinBufferSize also ends up as 4096.
            int bufferSize = Math.max(minSize, 4096);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "recordAudio AudioRecord not initialized");
                // Recording cannot start without initialization; the finally block still releases
                // the recorder and closes the file.
                return;
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[bufferSize];
            while (isRecording) {
                int len = audioRecord.read(buffer, 0, buffer.length);
                // A zero-length read just loops again; negative values are error codes and stop
                // the recording.
                if (len > 0) {
                    out.write(buffer, 0, len);
                } else if (len < 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "recordAudio error " + e.getMessage());
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
                audioRecord.release();
            }
            closeQuietly(out);
        }
    }

    /**
     * NV21（Y + VU 交错）顺时针旋转 rotation 度，需要时左右镜像，输出 NV12（Y + UV 交错）
     */
    static byte[] rotateNV21ToNV12(byte[] src, int w, int h, int rotation, boolean mirror) {
        boolean swap = rotation == 90 || rotation == 270;
        int ow = swap ? h : w;
        int oh = swap ? w : h;
        byte[] dst = new byte[w * h * 3 / 2];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                // Mirroring flips the output column before the source lookup, so it acts on the
                // already rotated image.
                int tx = mirror ? ow - 1 - x : x;
                int sx;
                int sy;
                switch (rotation) {
                    // Clockwise 90: output (x, y) takes source column y, row h-1-x. E.g. with w=4,
                    // h=2, output (0,0) takes source (0,1), the bottom-left pixel.
                    case 90:
                        sx = y;
                        sy = h - 1 - tx;
                        break;
                    case 180:
                        sx = w - 1 - tx;
                        sy = h - 1 - y;
                        break;
                    case 270:
                        sx = w - 1 - y;
                        sy = tx;
                        break;
                    default:
                        sx = tx;
                        sy = y;
                        break;
                }
                dst[y * ow + x] = src[sy * w + sx];
            }
        }
        // Chroma uses one V/U pair per 2x2 luma block, in rows w bytes long starting at frameSize;
        // the same mapping is applied on the half-size grid.
        int frameSize = w * h;
        int cw = ow / 2;
        int ch = oh / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int tx = mirror ? cw - 1 - x : x;
                int sx;
                int sy;
                switch (rotation) {
                    case 90:
                        sx = y;
                        sy = h / 2 - 1 - tx;
                        break;
                    case 180:
                        sx = w / 2 - 1 - tx;
                        sy = h / 2 - 1 - y;
                        break;
                    case 270:
                        sx = w / 2 - 1 - y;
                        sy = tx;
                        break;
                    default:
                        sx = tx;
                        sy = y;
                        break;
                }
                // In NV21 each pair is stored V then U, which is why the bytes are swapped when
                // NV12 is written.
                int s = frameSize + sy * w + sx * 2;
                int d = frameSize + y * ow + x * 2;
                dst[d] = src[s + 1];     // U
                dst[d + 1] = src[s];     // V
            }
        }
        return dst;
    }

    private static void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
