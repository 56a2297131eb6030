/*
 * Copies encoded video buffers into a bounded queue and writes each queued array to the
 * connection's output channel on this thread, as one gathering write. On submissions of more than
 * two buffers, enqueueData checks the queue depth: above the high-water mark it asks the listener
 * to block the codec, and after a long run of shallow queues it reports a bandwidth rise. When the
 * sender drains the queue while the codec is blocked, it grades how long the block lasted, may
 * request a bandwidth reduction, and then unlocks the codec. The thread must be started for data
 * to flow, and stopSending ends both producing and sending.
 */
package com.hpplay.sdk.source.mirror.video;

import com.hpplay.sdk.source.log.SdkLogger;
import com.hpplay.sdk.source.protocol.Connection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDataSender extends Thread {
    private static final String TAG = "VideoDataSender";
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    private long blockStartTime = System.currentTimeMillis();
    /**
     * Shared scratch area for copying, of 2 MiB; a buffer with more remaining bytes makes get
     * throw, and the catch below logs it, so that frame is dropped.
     */
    private byte[] sendBuffer = new byte[2 * 1024 * 1024];
    private Connection connection;
    private int lowDelayCount;
    /**
     * Time of the most recent short block; 0 means none has happened yet.
     */
    private long lastLowDelayTime = 0;

    /**
     * Both marks are 5: a depth above 5 blocks the codec, below 5 counts as smooth, and exactly 5
     * resets the smooth run.
     */
    private static final int QUEUE_HIGH_WATER = 5;
    private static final int QUEUE_LOW_WATER = 5;
    private static final int SMOOTH_COUNT_LIMIT = 3000;
    /**
     * Capacity is ten arrays; offer does not wait, so a submission arriving when ten are queued is
     * not kept.
     */
    private BlockingQueue<ByteBuffer[]> sendQueue = new LinkedBlockingQueue<>(10);
    private CodecListener listener;
    private int smoothCount;
    private boolean codecBlocked;
    private boolean stopped;

    public VideoDataSender(Connection connection) {
        this.connection = connection;
    }

    public void setListener(CodecListener listener) {
        this.listener = listener;
    }

    public synchronized void enqueueData(ByteBuffer... buffers) {
        try {
            if (!stopped) {
                // The queued copies do not share storage with the caller's buffers; each source
                // buffer's position advances to its limit.
                ByteBuffer[] bufs = new ByteBuffer[buffers.length];
                for (int i = 0; i < buffers.length; i++) {
                    ByteBuffer cpyVideoBuf = buffers[i];
                    int cpyLen = cpyVideoBuf.remaining();
                    cpyVideoBuf.get(sendBuffer, 0, cpyLen);
                    bufs[i] = ByteBuffer.allocate(cpyLen).put(sendBuffer, 0, cpyLen);
                    ((Buffer) bufs[i]).rewind();
                }
                sendQueue.offer(bufs);
                // Only submissions of more than two buffers update the blocking and smoothing
                // state.
                if (bufs.length > 2) {
                    adjustBandwidth();
                }
            }
        } catch (Exception e) {
            SdkLogger.error(TAG, e);
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                ByteBuffer[] buffers = sendQueue.take();
                connection.getOutputStream().getChannel().write(buffers);
                connection.getOutputStream().flush();
                // Blocking is graded only once the queue is fully drained, so the elapsed time
                // covers the whole backlog.
                if (sendQueue.size() == 0 && listener != null && codecBlocked) {
                    codecBlocked = false;
                    long remain = System.currentTimeMillis() - blockStartTime;
                    try {
                        // Classify how long the codec stayed blocked until the queue drained
                        int level = 1;
                        // For example, a 250 ms block decrements the count if the previous short
                        // block was over 10 s ago and the count is positive; otherwise it
                        // increments it.
                        if (remain <= 300) {
                            if (lastLowDelayTime > 0 && System.currentTimeMillis() - lastLowDelayTime > 10000 && lowDelayCount > 0) {
                                lowDelayCount--;
                            } else {
                                lowDelayCount++;
                            }
                            lastLowDelayTime = System.currentTimeMillis();
                            level = LEVEL_2;
                        } else if (remain > 300 && remain <= 800) {
                            level = LEVEL_3;
                            lowDelayCount = 0;
                        } else if (remain > 800 && remain <= 1000) {
                            level = LEVEL_4;
                            lowDelayCount = 0;
                        } else if (remain > 1000) {
                            level = LEVEL_5;
                            lowDelayCount = 0;
                        }
                        SdkLogger.debug(TAG, "---------------> remain send time --- > " + remain + "  level  " + level + " lowDelayCount  " + lowDelayCount);
                        // Six short blocks in a row without a 10 s gap bring the count to 6, which
                        // requests a level 1 reduction and resets the count; levels 3 to 5 always
                        // request a reduction at their own level.
                        if (level > LEVEL_2 || ((level == LEVEL_2) && (lowDelayCount > 5))) {
                            if (lowDelayCount > 5) {
                                level = 1;
                            }
                            lowDelayCount = 0;
                            listener.onBandwidthReduce(level);
                        }
                        // Unlocks the codec whether or not a reduction was requested.
                        listener.unlockCodec();
                    } catch (Exception e) {
                        SdkLogger.error(TAG, e);
                    }
                }
            } catch (Exception e) {
                // An exception from take, including the interrupt sent by stopSending, or from the
                // write ends the loop.
                SdkLogger.error(TAG, e);
                break;
            }
        }
        if (listener != null) {
            listener.onBroken();
        }
        // This also runs after a write failure, so the connection is released and the queue is
        // cleared on that path too.
        stopSending();
    }

    // Blocks the codec when the queue backs up; reports a bandwidth rise after a long smooth run
    private void adjustBandwidth() {
        if (sendQueue.size() > QUEUE_HIGH_WATER) {
            if (listener != null) {
                codecBlocked = true;
                blockStartTime = System.currentTimeMillis();
                listener.blockCodec();
            }
        } else {
            if (sendQueue.size() < QUEUE_LOW_WATER) {
                smoothCount++;
            } else {
                smoothCount = 0;
            }
            SdkLogger.debug(TAG, "--------------------mSmoothCount----> " + smoothCount);
            // A rise needs 3001 consecutive smooth checks and then starts the count over.
            if (smoothCount > SMOOTH_COUNT_LIMIT) {
                smoothCount = 0;
                listener.onBandwidthRise();
            }
        }
    }

    public void stopSending() {
        stopped = true;
        SdkLogger.info(TAG, "  send data  ------------>  stopTask ");
        listener = null;
        // Interrupting wakes the thread if it is waiting in take, so the loop can notice the stop;
        // the listener is cleared first, so a stop is not reported as a broken link.
        this.interrupt();
        connection = null;
        sendBuffer = null;
        sendQueue.clear();
    }
}
