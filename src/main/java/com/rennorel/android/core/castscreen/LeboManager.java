/*
 * Wraps a screen-casting SDK in a lazily created singleton. init binds the SDK, and a successful
 * bind calls startBrowse, which starts device discovery with a ten-second timeout. Browse results
 * refresh deviceList and reach the registered CastScreenListener as CastScreenDevice objects.
 * startMirror finds a device by name in deviceList, starts mirroring to it and stops browsing;
 * player callbacks become onMirrorSuccess, or onMirrorFail with a readable message. startPCMData
 * decodes an audio file into a queue of PCM chunks on one pool thread while a second thread sends
 * them to the receiver; stopPCMData and stopMirror both shut down that shared executorService.
 */
package com.rennorel.android.core.castscreen;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.LogHelper;
import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class LeboManager {

    private static final String TAG =  LeboManager.class.getSimpleName();

    /**
     * Credentials passed to bindSdk in init.
     */
    private static final String APP_ID = "YOUR_APP_ID";

    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * The cached frames below are only ever set to null, in stopMirror, along with the frame-state
     * flags.
     */
    private byte[] spsFrame;

    private byte[] seiFrame;

    private byte[] ppsFrame;

    private byte[] iFrame;

    /**
     * Null until init runs. After that it holds the last non-empty device list from the SDK. A
     * non-empty list makes startBrowse return early, and startMirror searches it by name.
     */
    private List<LelinkServiceInfo> deviceList ;

    /**
     * Only one listener is held, and every callback checks it for null, so events that arrive
     * while it is unset are dropped.
     */
    private CastScreenListener castScreenListener;

    /**
     * Replaced on each startBrowse that gets past its early return; stopTimer cancels it.
     */
    private Timer timer;  // 扫描超时计时器
    private static final int TIME_OUT = 10 * 1000; // 10s

    private String lastDeviceName;   //记录上次投屏设备名

    /**
     * Shared by startPCMData for its decode and send threads. Calling shutdownNow from stopPCMData
     * or stopMirror interrupts both threads, and both loops check for that.
     */
    private ExecutorService executorService;

    /**
     * volatile makes the double-checked locking in getInstance work: a thread taking the unlocked
     * fast path sees a fully constructed object.
     */
    private static volatile LeboManager instance = null;

    public static LeboManager getInstance(){
        // 只在创建对象时进入，避免进入加锁
        if (null != instance) {
            return instance;
        }
        // Checked again inside the lock, because two threads can both pass the first check before
        // either creates the instance.
        synchronized (LeboManager.class) {
            // 防止出现空指针
            if (null == instance)
                instance = new LeboManager();
        }
        return instance;

    }

    /**
     * 初始化
     * @param context 上下文
     * @param enableAuth
     * @param enableBrowser
     */
    public void init(Context context, boolean enableAuth, boolean enableBrowser) {
        // Must run before startBrowse and startMirror, because deviceList stays null until here.
        // Calling init again replaces the list with an empty one.
        LogHelper.i(TAG, "init start");
        // 初始化
        deviceList = new ArrayList<LelinkServiceInfo>();

        // Binding is asynchronous. Browsing starts only when the callback reports success; a
        // failed bind is logged and nothing is sent to castScreenListener.
        LelinkSourceSDK.getInstance().bindSdk(context, APP_ID, APP_SECRET,
                new IBindSdkListener() {
                    @Override
                    public void onBindCallback(boolean success) {
                        LogHelper.i(TAG, "init onBindCallback " + success);
                        if (success) {  // 已初始化完
                            // 开始浏览设备
                            startBrowse();
                        }
                    }
                });
        // Sdk启动debug打印信息
        LelinkSourceSDK.getInstance().setDebugMode(AppManager.isDebug());
    }


    /**
     * 开始浏览设备
     */
    public void startBrowse () {

        // Once devices are known, this returns at once, so a later call restarts neither discovery
        // nor the timeout. The browse and player listeners are registered only past this check.
        LogHelper.i(TAG, "startBrowse");
        if (deviceList != null && deviceList.size() != 0) {
            return;
        }

        //设置设备搜索监听
        LelinkSourceSDK.getInstance().setBrowseResultListener(browserListener);

        //设置播放结果监听
        LelinkSourceSDK.getInstance().setPlayListener(playerListener);

        // 开始浏览设备
        LelinkSourceSDK.getInstance().startBrowse();

        // Cancels any earlier timeout, so at most one timer is pending.
        stopTimer();

        // 开始计时
        timer = new Timer();
        // After TIME_OUT (10000 ms) this reports onBrowseFail if no device has arrived. It runs on
        // the Timer's own background thread, not the caller's.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The list is read when the task fires, so a browse result that arrives before
                // then stops the failure report even if the timer was not cancelled.
                if (null != castScreenListener && (deviceList == null || deviceList.size() == 0)) {
                    castScreenListener.onBrowseFail();
                }
            }
        }, TIME_OUT);
    }

    /**
     * Stops SDK discovery only; deviceList and the timeout timer are left as they are.
     */
    public void stopBrowse () {
        LogHelper.i(TAG, "stopBrowse");
        LelinkSourceSDK.getInstance().stopBrowse();
    }

    /**
     * cancel drops the pending task and purge clears it from the queue. The field is not nulled,
     * and cancelling an already cancelled Timer again has no effect.
     */
    private void stopTimer () {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    /**
     * Called by the SDK with the current set of receivers found.
     */
    private IBrowseListener browserListener = new IBrowseListener() {
        @Override
        public void onBrowse(int resultCode, List<LelinkServiceInfo> infos) {

            LogHelper.i(TAG, "browserListener resultCode " + resultCode);

            // Null or empty results are ignored, so the previous list and the pending timeout stay
            // in place.
            if (infos == null || infos.size() == 0) {
                return;
            }

            // Replaces the contents rather than the reference, so startMirror always sees the
            // latest result.
            deviceList.clear();
            deviceList.addAll(infos);
            List<CastScreenDevice> list = new ArrayList<>();
            for (LelinkServiceInfo info : infos) {
                // Null entries are left out of the list given to the listener but are still copied
                // into deviceList; startMirror skips them there.
                if (null == info) {
                    continue;
                }
                CastScreenDevice device = new CastScreenDevice();
                device.name = info.getName();
                device.ip = info.getIp();
                list.add(device);
            }
            if (castScreenListener != null) {
                castScreenListener.onBrowseSuccess(list);
                // The timeout is cancelled only here, and only when a listener receives the list.
                stopTimer();
            }
        }
    };

    public void unBindSdk() {
        LelinkSourceSDK.getInstance().unBindSdk();
    }

    /**
     * 开始镜像
     */
    public void startMirror (String deviceName) {
        // The outcome arrives later through playerListener. If init has not run or no name
        // matches, nothing happens and no callback fires.
        LogHelper.i(TAG, "startMirror");
        if (deviceList == null) {
            return;
        }

        // 开始镜像
        for (LelinkServiceInfo info :  deviceList){
            // Entries without a name can never match and are skipped.
            if (info == null || TextUtils.isEmpty(info.getName())) {
                continue;
            }
            // Exact, case-sensitive match on the name from a browse result.
            if (info.getName().equals(deviceName)) {
                // Stored so the caller can read it back through getLastDeviceName.
                setLastDeviceName(deviceName);
                //传入LelinkPlayerInfo对象
                LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
                lelinkPlayerInfo.setOption(1048625, true);
                lelinkPlayerInfo.setLelinkServiceInfo(info);
                //设置清晰度
                lelinkPlayerInfo.setBitRateLevel(4);
                //设置分辨率
                lelinkPlayerInfo.setResolutionLevel(1);
                lelinkPlayerInfo.setOption(1048673, true);
                // Sends the device's audio along with the mirrored screen.
                lelinkPlayerInfo.setMirrorAudioEnable(true);
                //调用开始接口，回调PlayListener
                LelinkSourceSDK.getInstance().startMirror(lelinkPlayerInfo);
                // 停止浏览
                stopBrowse();
                // Only the first device with a matching name is used.
                break;
            }
        }
    }

    public void setCastScreenListener(CastScreenListener castScreenListener) {
        // Passing null turns off all callbacks.
        this.castScreenListener = castScreenListener;
    }

    /**
     * Registered with the SDK in startBrowse. Only onStart and onError reach castScreenListener;
     * every other event is only logged.
     */
    ILelinkPlayerListener playerListener = new ILelinkPlayerListener() {
        @Override
        public void onLoading() {
            LogHelper.i(TAG, "onLoading");
        }

        @Override
        public void onStart() {
            LogHelper.i(TAG, "playerListener onStart");
            if (null != castScreenListener) {
                // Mirroring counts as successful when the SDK reports that playback has started.
                castScreenListener.onMirrorSuccess();
            }
        }

        @Override
        public void onPause() {
            LogHelper.i(TAG, "onPause");
        }

        @Override
        public void onCompletion() {
            LogHelper.i(TAG, "onCompletion");

        }

        @Override
        public void onStop() {
            LogHelper.i(TAG, "onStop");

        }

        @Override
        public void onSeekComplete(int i) {
            LogHelper.i(TAG, "onSeekComplete");

        }

        // Both onInfo overloads only log their values.
        @Override
        public void onInfo(int inp1, int inp2) {
            LogHelper.i(TAG, "onInfo what:"+inp1 + " extra:"+inp2);
        }

        @Override
        public void onInfo(int type, String info) {
            LogHelper.i(TAG, "onInfo what:"+type + " extra:"+info);
        }

        /**
         * @param what 错误类型
         * @param extra 错误码
         */
        @Override
        public void onError(int what, int extra) {
            LogHelper.i(TAG, "onError what "+what + " extra "+extra);
            if (null != castScreenListener) {
                // Converts the SDK's code pair into a message through getErrorText before passing
                // it on.
                castScreenListener.onMirrorFail(getErrorText(what, extra));
            }
        }

        @Override
        public void onVolumeChanged(float v) {
            LogHelper.i(TAG, "onVolumeChanged");

        }

        @Override
        public void onPositionUpdate(long duration, long position) {
            LogHelper.i(TAG, "onPositionUpdate");

        }
    };

    private boolean isCurFrameI = false;

    private boolean isCurFrameSPS = false;
    private boolean isCurFrameSei = false;
    private boolean hasCachedFrame = false;
    private boolean needCachePBFrame = false;
    private ArrayList<byte[]> pbFrames = new ArrayList<>();

    /**
     * 停止镜像推送
     */
    public void stopMirror() {
        // Stops SDK playback first, then shuts down executorService, which also ends any threads
        // started by startPCMData. linkedList is left untouched here; stopPCMData empties it.
        LogHelper.i(TAG, "stopMirror");
        //停止发送数据
        LelinkSourceSDK.getInstance().stopPlay();
        //停止数据线程
        try {
            if (null != executorService && !executorService.isShutdown()) {
                // shutdownNow interrupts running tasks. The decode loop sees the flag on its next
                // check, and the sender's sleep throws.
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the cached frames and flags so that a later mirror session starts from an empty
        // state.
        spsFrame = null;
        seiFrame = null;
        ppsFrame = null;
        iFrame = null;
        isCurFrameI = false;
        isCurFrameSPS = false;
        isCurFrameSei = false;
        hasCachedFrame = false;
        needCachePBFrame = false;
        if (null != pbFrames) {
            pbFrames.clear();
        }
    }

    /**
     * Interrupts both PCM threads and drops any chunks still queued. Both fields are null-checked,
     * so this does nothing when startPCMData was never called.
     */
    public void stopPCMData() {
        //停止PCM线程
        try {
            if (null != executorService && !executorService.isShutdown()) {
                executorService.shutdownNow();
            }
            if (linkedList != null) {
                linkedList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //发送PCM数据到投屏设备，音频格式参数为2
    public void updatePCMData(final byte[] data, int channel, int sampleRate, int length) {
        // The SDK takes the sample rate before the channel count, the reverse of this method's
        // order. Only the first length bytes of data are sent, starting at offset 0.
        LelinkSourceSDK.getInstance().updatePCMData(sampleRate, channel, 2, data, 0, length);
    }

    //发送音效PCM数据到投屏设备，音频格式参数为2
    public void updatePCMEffectData(final byte[] data, int channel, int sampleRate, int length) {
        // Logs both the array length and length, since fewer bytes than the array holds may be
        // sent.
        LogHelper.i(TAG, "updatePCMData data.length:" +data.length +" length:"+length);
        LelinkSourceSDK.getInstance().updateEffectPCMData(sampleRate, channel, 2, data, 0, length);
    }

    /**
     * Hands PCM chunks from the decode thread to the send thread. ConcurrentLinkedQueue lets both
     * threads use it without locking, and each startPCMData call creates a new one.
     */
    private ConcurrentLinkedQueue<byte[]> linkedList;

    /**
     * Written by the decode thread and read by the send thread, so AtomicInteger makes the value
     * visible across threads. It holds 0 until the decoder picks a track.
     */
    private AtomicInteger currentVideoSampleRate = new AtomicInteger();

    /**
     * Decodes the audio file at path to PCM on one thread and streams it to the receiver on
     * another. An empty path does nothing. Calling this again stops the earlier threads before
     * replacing linkedList and executorService.
     */
    public void startPCMData(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // 读取音频文件
        stopPCMData();
        linkedList = new ConcurrentLinkedQueue<>();
        try {

            // Exactly two tasks are submitted, so each one gets its own thread and decoding and
            // sending run at the same time.
            executorService = Executors.newFixedThreadPool(2);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    MediaExtractor mEx = null;
                    MediaCodec mDec = null;
                    File tempFile = new File(path);
                    // The file size is only logged.
                    long fileSize = tempFile.length();
                    LogHelper.i(TAG, "file size:" + fileSize);
                    long now = System.currentTimeMillis();
                    try {
                        // 设置文件路径
                        mEx = new MediaExtractor();
                        mEx.setDataSource(path);
                        // 选择音频通道
                        MediaFormat mf = null;
                        // Selects the first track whose MIME type starts with "audio/" and records
                        // its sample rate for the sender.
                        for (int i = 0; i < mEx.getTrackCount(); i++) {
                            mf = mEx.getTrackFormat(i);
                            LogHelper.i(TAG, "format:" + mf.getString(MediaFormat.KEY_MIME));
                            if (mf.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                                mEx.selectTrack(i);
                                currentVideoSampleRate.set(mf.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                break;
                            }
                        }
                        // The decoder is created and configured from the format held in mf after
                        // the track search.
                        mDec = MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
                        mDec.configure(mf, null, null, 0);
                        mDec.start();
                        // 分配字节缓存区
                        ByteBuffer[] inBuf = mDec.getInputBuffers();
                        ByteBuffer[] outBuf = mDec.getOutputBuffers();
                        MediaCodec.BufferInfo bf = new MediaCodec.BufferInfo();
                        // 调用MediaCodec的queueInputBuffer()方法将存有音频数据的缓冲区发送给MediaCodec进行解码
                        boolean hasNextData = false;
                        boolean isFinish = false;
                        // Ends at end of stream, or when shutdownNow interrupts the thread.
                        while (!isFinish && !Thread.currentThread().isInterrupted()) {
                            if (!hasNextData) {
                                // 获取可用输入缓冲区的索引
                                int inputBufferIndex = mDec.dequeueInputBuffer(5000); //us
                                if(inputBufferIndex >= 0){
                                    LogHelper.i(TAG, "inputBufferIndex:"+inputBufferIndex);
                                    int len = mEx.readSampleData(inBuf[inputBufferIndex], 0);
                                    // readSampleData returns a negative value when the extractor
                                    // has no more samples. An empty buffer carrying the
                                    // end-of-stream flag is then queued so the decoder can flush.
                                    if (len <= 0) {
                                        // 没有更多数据，写入结束标志
                                        mDec.queueInputBuffer(inputBufferIndex, 0, 0, 5000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        hasNextData = true;
                                    } else {

                                        // Keeps the extractor's timestamp, then advances only
                                        // after the sample has been queued.
                                        mDec.queueInputBuffer(inputBufferIndex, 0, len, mEx.getSampleTime(), 0);
                                        // 调用MediaExtractor的advance()方法来获取下一个采样
                                        mEx.advance();
                                    }
                                }
                            }

                            // Output gets the same 5 ms wait. A negative result other than the one
                            // handled below simply starts another pass of the loop.
                            int outputBufferIndex = mDec.dequeueOutputBuffer(bf, 5000); //us
                            if (outputBufferIndex >= 0) {
                                LogHelper.i(TAG, "outputBufferIndex:"+outputBufferIndex);
                                // Codec configuration data is not audio, so it is released without
                                // being queued.
                                if ((bf.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    mDec.releaseOutputBuffer(outputBufferIndex, false);
                                    continue;
                                }
                                // Copies bytes from offset to offset+size into a fresh array so
                                // the codec buffer can be released. For example, offset 0 and size
                                // 4096 give one 4096-byte chunk.
                                if (bf.size > 0) {
                                    ByteBuffer buffer = outBuf[outputBufferIndex];
                                    buffer.position(bf.offset);
                                    buffer.limit(bf.offset + bf.size);
                                    LogHelper.i(TAG, "bufferInfo.size " + bf.size);
                                    byte[] dstPCMData = new byte[bf.size];
                                    buffer.get(dstPCMData);
                                    linkedList.offer(dstPCMData);
                                    LogHelper.i(TAG, "linkedList.size " + linkedList.size());

                                }
                                // 释放输出缓冲区
                                mDec.releaseOutputBuffer(outputBufferIndex, false);
                                // 收到EOS后结束
                                if ((bf.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    isFinish = true;
                                }
                                LogHelper.i(TAG, "finish");

                            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // 将MediaCodec的输出缓冲区重新赋值给ByteBuffer数组
                                outBuf = mDec.getOutputBuffers();
                            }
                        }
                        // 释放资源
                        try {
                            // Failures while releasing are only logged, and the thread then ends.
                            mDec.stop();
                            mDec.release();
                            mEx.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Logs the total decode time in milliseconds.
                        long time = System.currentTimeMillis() - now;
                        LogHelper.i(TAG, "cost:" + time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // The sender polls one chunk about every 15 ms, whatever the chunk's size. A backlog
            // of 100 chunks therefore takes at least 1.5 s to drain.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // shutdownNow() 中断线程后退出
                        while (!Thread.currentThread().isInterrupted()) {
                            // When the queue is empty it sleeps and checks again, because the
                            // decoder may still be producing chunks.
                            if (linkedList.size() == 0) {
                                Thread.sleep(15);
                                continue;
                            }
                            byte[] data = linkedList.poll();
                            // Always sent as 2 channels at the recorded sample rate; before the
                            // decoder sets that rate, the value passed is 0.
                            LeboManager.getInstance().updatePCMData(data, 2, currentVideoSampleRate.get(), data.length);
                            Thread.sleep(15);
                        }
                    } catch (Exception e) {
                        // shutdownNow interrupts the sleep, which throws here and ends the thread;
                        // any other exception ends it too.
                        LogHelper.e(TAG, "playPCMRecord: e : " + e);
                    }

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * pause and resume pass straight through to the SDK's current playback.
     */
    public void pause() {
        LelinkSourceSDK.getInstance().pause();
    }

    public void resume() {
        LelinkSourceSDK.getInstance().resume();
    }

    /**
     * Set by startMirror when a device name matches.
     */
    public void setLastDeviceName(String lastDeviceName) {
        this.lastDeviceName = lastDeviceName;
    }

    public String getLastDeviceName() {
        return lastDeviceName;
    }

    /**
     *
     * @param what 错误类型
     * @param extra 错误码
     * @return
     */
    private String getErrorText(int what, int extra) {
        // This default message is returned for any pair not listed below. Code 211026 gives the
        // same text under several different values of what.
        String errorText = "投屏异常，请重试";
        if (what == 210000) {
            if (extra == 210001) {
                errorText = "文件不存在";
            } else if (extra == 210004) {
                errorText = "IM TV不在线";
            } else if(extra == 210003) {
                errorText = "IM不支持的媒体类型";
            } else if (extra != 210002) {
                errorText = "未知";
            }
        } else if (what == 211000) {
            if (extra == 211001) {
                errorText = "不支持镜像";
            } else if (extra == 211002) {
                errorText = "镜像权限拒绝";
            } else if (extra == 211004) {
                errorText = "设备不支持镜像";
            } else if (extra == 211026) {
                errorText = "请输入投屏码";
            }
        } else if (what == 211010) {
            if (extra == 211012) {
                errorText = "获取镜像信息出错";
            } else if (extra == 211011) {
                errorText = "获取镜像端口出错";
            } else if (extra == 211026) {
                errorText = "请输入投屏码";
            }  else if (extra == 211027) {
                errorText = "投屏码模式不支持抢占";
            }
        } else if (what == 210010) {
            if (extra == 210012) {
                errorText = "播放无响应";
            } else if (extra == 211026) {
                errorText = "请输入投屏码";
            } else if (extra == 22100) {
                errorText = "老乐联不支持数据透传,请升级接收端的版本！";
            } else if (extra == 211027) {
                errorText = "投屏码模式不支持抢占";
            }
        } else if (what == 210030) {
            if (extra == 210012) {
                errorText = "退出 播放无响应";
            }
        } else if (what == 210020) {
            if (extra == 210012) {
                errorText = "暂停无响应";
            }
        } else if (what == 210040) {
            if (extra == 210012) {
                errorText = "恢复无响应";
            }
        } else if (what == 211005) {
            if (extra == 211031) {
                errorText = "接收端断开";
            } else if (extra == 211030) {
                errorText = "镜像被抢占";
            }
        } else if (what == 211020) {
            if(extra == 211036) {
                errorText = "镜像网络断开";
            }
        }
        return errorText;
    }

}
