/*
 * Records camera video in segments and joins them into a single MP4 when recording stops. start()
 * builds a RecordUtil with fresh .h264 and .pcm paths, then starts it and runs a ticking loop that
 * adds elapsed wall-clock time until the recorder stops; when that loop ends, the segment's paths
 * and duration are appended to three parallel lists. pause() closes the current segment, while
 * stop() closes it and calls finishVideo, which waits briefly for the loop, concatenates the
 * segments, converts them to MP4, reports the path with the upload URL and empties the lists.
 * While recording, each preview frame is compared with the previous one on a single-thread
 * executor, and a change mask goes to the listener that RecordUtil.start returned. start() uses
 * the frame size stored by create(), and the whole app shares one instance through getInstance().
 */
package com.engine;

import android.content.Context;
import android.util.Log;

import com.lansosdk.videoeditor.LanSoEditor;
import com.lansosdk.videoeditor.LanSongFileUtil;
import com.libyuv.LibyuvUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoRecordEngine {
    private static final String TAG = VideoRecordEngine.class.getSimpleName();
    /**
     * The three lists stay index-aligned, holding one entry per finished segment; runLoopPro's
     * onFinish appends to all of them together and cleanRecord empties them together.
     */
    private ArrayList<String> segmentList = new ArrayList<>();
    private ArrayList<String> aacList = new ArrayList<>();
    private ArrayList<Long> timeList = new ArrayList<>();
    private RecordUtil recordUtil;
    /**
     * videoDuration is the running length of the current segment in milliseconds, and recordTime
     * is the timestamp of the last loop tick it was measured from.
     */
    private long videoDuration;
    private long recordTime;
    private String audioPath;
    private String videoPath;
    private AtomicBoolean isRecordVideo = new AtomicBoolean(false);
    private CAVideoEditor mVideoEditor = new CAVideoEditor();
    private int cameraWidth;
    private int cameraHeight;
    private OutputListener outputListener;
    private String uploadUrl;
    /**
     * The previous preview buffer is kept by reference and compared against the next frame.
     */
    private byte[] lastFrame;
    private RecordUtil.OnPreviewFrameListener mOnPreviewFrameListener;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * While a comparison is queued or running, incoming frames are dropped, so the executor never
     * holds more than one task.
     */
    private volatile boolean isProcessing = false;

    private static volatile VideoRecordEngine instance = null;

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully constructed
     * engine.
     */
    public static VideoRecordEngine getInstance() {
        if (instance == null) {
            synchronized (VideoRecordEngine.class) {
                if (instance == null) {
                    instance = new VideoRecordEngine();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        LanSoEditor.initSDK(context, null);
        LibyuvUtil.loadLibrary();
    }
    public void onPreviewFrame(byte[] data, int width, int height) {
        if(isRecordVideo.get() && mOnPreviewFrameListener!=null){
            if(isProcessing){
                return;
            }
            isProcessing=true;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The first frame after recording begins is only stored, so no mask is sent
                    // for it.
                    if (lastFrame == null) {
                        lastFrame = data;
                    } else {
                        // Every byte starts at -128, the value for an unchanged pixel; bytes
                        // beyond the luma plane keep that value.
                        byte[] result = new byte[data.length];
                        for (int i = 0; i < data.length; i++) {
                            result[i] = -128;
                        }
                        // The stored frame is swapped before comparing, so the next call compares
                        // against this frame.
                        byte[] t = lastFrame;
                        lastFrame = data;
                        // 只比较Y平面，变化明显的像素标记为-1
                        int UV = width * height;
                        for (int i = 0; i < UV; i++) {
                            // The bytes are compared as unsigned luma values. The difference ranges
                            // from -255 to 255, and only a change larger than 180 marks the pixel.
                            if (Math.abs((data[i] & 0xFF) - (t[i] & 0xFF)) > 180) {
                                result[i] = -1;
                            }
                        }
                        mOnPreviewFrameListener.onPreviewFrame(result);
                    }
                    // Cleared only after the callback returns, which lets the next frame be
                    // accepted.
                    isProcessing = false;
                }
            });
        }
    }
    //创建
    public void create(int width, int height, Context context) {
        // Each session writes into its own timestamped subfolder of the cache's VideoRecord
        // folder, which clearLocalCache later removes as a whole.
        LanSongFileUtil.setFileDir(getDefaultDir(context) + System.currentTimeMillis() + "/");
        this.cameraWidth = width;
        this.cameraHeight = height;
        start();
    }

    //开始
    public void start() {
        // Calling start while already recording does nothing, which keeps a second recorder from
        // being created.
        if (isRecordVideo.get()) {
            return;
        }
        isRecordVideo.set(true);
        startRecord(cameraWidth, cameraHeight);
    }

    //暂停
    public void pause() {
        // Stopping and nulling the recorder makes the loop's takeWhile false, so the loop finishes
        // and stores this segment; the lists are kept, so a later start adds another segment.
        if (isRecordVideo.get()) {
            isRecordVideo.set(false);
            if (recordUtil != null) {
                recordUtil.stop();
                recordUtil = null;
            }
        }
    }

    public void stop() {
        if (isRecordVideo.get()) {
            isRecordVideo.set(false);
            if (recordUtil != null) {
                recordUtil.stop();
                recordUtil = null;
            }
        }
        // finishVideo also runs when recording was already paused, which merges the segments
        // collected so far.
        finishVideo();
    }

    public void finishVideo() {
        Log.i(TAG, "finishVideo");
        RxJavaUtil.run(new RxJavaUtil.OnRxAndroidListener<String>() {
            @Override
            public void onFinish(String result) {
            }

            @Override
            public String doInBackground() throws Exception {
                // 最多等待2秒，直到最后一段录制结束
                for (int i = 0; i < 20; i++) {
                    if (isRunLoopProRunning) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                Log.i(TAG, "finishVideo start");
                String h264Path = LanSongFileUtil.DEFAULT_DIR + System.currentTimeMillis() + ".h264";
                Log.i(TAG, "finishVideo h264Path " + h264Path);
                //合并h264片段
                Utils.mergeFile(segmentList.toArray(new String[0]), h264Path);
                //把h264转成mp4
                String mp4Path = LanSongFileUtil.DEFAULT_DIR + System.currentTimeMillis() + ".mp4";
                Log.i(TAG, "finishVideo mp4Path " + mp4Path);
                boolean result = mVideoEditor.h264ToMp4(h264Path, mp4Path);
                Log.i(TAG, "finishVideo result " + result);
                if (outputListener != null)
                    outputListener.onResult(mp4Path, uploadUrl);
                // The lists are cleared only after the listener has been called, so the next
                // recording starts with no segments.
                cleanRecord();
                return mp4Path;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private void startRecord(final int width, final int height) {
        Log.i(TAG, "startRecord");
        RxJavaUtil.run(new RxJavaUtil.OnRxAndroidListener<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                // Recording may have been paused or stopped while the recorder was being built in
                // the background, in which case the new recorder is discarded.
                if (!isRecordVideo.get() || recordUtil == null) {
                    if (recordUtil != null) {
                        recordUtil.stop();
                        recordUtil = null;
                    }
                    return;
                }
                // The listener returned here is the one onPreviewFrame feeds its masks to.
                mOnPreviewFrameListener = recordUtil.start();
                // The clock is reset so the first tick measures from the moment recording starts.
                videoDuration = 0;
                recordTime = System.currentTimeMillis();
                runLoopPro();
            }

            @Override
            public Boolean doInBackground() throws Throwable {
                videoPath = LanSongFileUtil.DEFAULT_DIR + System.currentTimeMillis() + ".h264";
                audioPath = LanSongFileUtil.DEFAULT_DIR + System.currentTimeMillis() + ".pcm";
                recordUtil = new RecordUtil(videoPath, audioPath, width, height, 270, true);
                return true;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private void cleanRecord() {
        segmentList.clear();
        aacList.clear();
        timeList.clear();
    }

    private boolean isRunLoopProRunning = false;

    private void runLoopPro() {
        RxJavaUtil.loop(20, new RxJavaUtil.OnRxLoopListener() {
            @Override
            public Boolean takeWhile() {
                return recordUtil != null && recordUtil.isRecording();
            }

            @Override
            public void onExecute() {
                // The flag is set only on the first tick, so finishVideo waits only for a loop
                // that has already ticked.
                isRunLoopProRunning = true;
                long time = System.currentTimeMillis();
                // Ticks at 1000 and 1020 add 20 ms to the segment length.
                videoDuration += time - recordTime;
                recordTime = time;
            }

            @Override
            public void onError(Throwable e) {
                Log.i(TAG, "runLoopPro onError");
                e.printStackTrace();
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "runLoopPro onFinish");
                // This is the step finishVideo waits for; without it the last segment would be
                // missing from the merge.
                segmentList.add(videoPath);
                aacList.add(audioPath);
                timeList.add(videoDuration);
                isRunLoopProRunning = false;
            }
        });
    }

    //清除缓存
    public void clearLocalCache(Context context) {
        // This removes the folders of every session, not only the current one.
        deleteDir(new File(getDefaultDir(context)));
    }

    private static String getDefaultDir(Context context) {
        String path = context.getCacheDir().getPath() + File.separator + "VideoRecord" + File.separator;
        Log.i(TAG, "path:" + path);
        return path;
    }


    /**
     * Files are deleted first and subfolders recursively, so each directory is empty when it is
     * removed; any exception, including one from a null listing, is swallowed.
     */
    public static void deleteDir(File dir) {
        try {
            if (dir == null || !dir.exists() || !dir.isDirectory())
                return;

            for (File file : dir.listFiles()) {
                if (file.isFile())
                    file.delete(); // 删除所有文件
                else if (file.isDirectory())
                    deleteDir(file); // 递规的方式删除文件夹
            }
            dir.delete();// 删除目录本身
        } catch (Exception e) {
        }
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * Receives the path of the merged MP4 together with the URL last set through setUploadUrl.
     */
    public interface OutputListener {
        void onResult(String path, String uploadUrl);
    }

}
