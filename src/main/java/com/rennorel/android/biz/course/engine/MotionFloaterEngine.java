/*
 * Camera frames come in through updateImageSampleBuffer, are frozen, and go to a single worker
 * thread. There each frame becomes a skeleton that is tested against every floater rectangle of
 * the motion. isMonitoring gates all work, and isProcessing drops new frames while one is in
 * flight, so there is never a backlog. touchingFloaters remembers which floaters are currently
 * covered, so only the moment of entry is reported. Pausing shuts the worker down, and the next
 * frame after resuming creates a new one. Touch timestamps are written onto the shared floater
 * models.
 */
package com.rennorel.android.biz.course.engine;

import android.graphics.RectF;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.PoseSDK.SkeletonModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 浮层触碰引擎：四肢关键点（肘、腕、膝、踝）或头进入浮层区域即算一次触碰。
 * 关键点要离开区域后再进入才算下一次，同一浮层两次触碰至少间隔 minInterval 秒。
 * 触碰时发出 FloaterTouchedEvent。
 */
public class MotionFloaterEngine extends BaseEngine {
    private static final String TAG = "MotionFloaterEngine";

    /**
     * These are indices into the skeleton joint list. Index 12 is the head, the same index
     * MotionPositionEngine uses.
     */
    private static final int[] TOUCH_JOINTS = {1, 2, 4, 5, 7, 8, 10, 11, 12};

    private ExecutorService executorService;
    /**
     * Both flags are volatile because the caller's thread sets them and the worker thread reads
     * them.
     */
    private volatile boolean isMonitoring;
    private volatile boolean isProcessing;
    /**
     * 正被关键点压着的浮层，离开后才能再次触发
     */
    private final Set<Integer> touchingFloaters = new HashSet<>();

    public MotionFloaterEngine(MotionModel motionModel) {
        super(motionModel);
    }

    @Override
    public void startProcessing() {
        startMonitoringFloaters();
    }

    @Override
    public void pauseProcessing() {
        stopMonitoringFloaters();
    }

    @Override
    public void resumeProcessing() {
        resumeMonitoringFloaters();
    }

    @Override
    public void updateImageSampleBuffer(ProxyFrame proxyFrame) {
        updateFrame(proxyFrame);
    }

    public void startMonitoringFloaters() {
        LogHelper.i(TAG, "startMonitoringFloaters");
        synchronized (touchingFloaters) {
            // Because the set is cleared, a joint already inside a floater when monitoring starts
            // counts as a new touch on the first frame.
            touchingFloaters.clear();
        }
        isMonitoring = true;
    }

    /**
     * 停止监测并结束工作线程；恢复监测时再建
     */
    public synchronized void stopMonitoringFloaters() {
        // This method is synchronized on the same lock as the executor creation in updateFrame, so
        // a new executor is never created while the old one is being shut down.
        isMonitoring = false;
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    public void resumeMonitoringFloaters() {
        // Only the flag changes here; the worker is recreated lazily by the next frame.
        // touchingFloaters is kept, so a floater still held across a pause does not fire again
        // until the joint leaves it.
        isMonitoring = true;
    }

    public void updateFrame(ProxyFrame proxyFrame) {
        // Frames that arrive while one is being processed are dropped rather than queued, so the
        // worker always works on a recent frame.
        if (!isMonitoring || isProcessing || proxyFrame == null) {
            return;
        }
        if (motionModel == null || motionModel.floaterList == null || motionModel.floaterList.isEmpty()) {
            return;
        }
        final ProxyFrame frame = proxyFrame.freeze();
        ExecutorService executor;
        synchronized (this) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executor = executorService;
        }
        // isProcessing is cleared in the finally block, so an exception in processFrame still
        // frees the slot for the next frame.
        isProcessing = true;
        try {
            // If the executor was shut down after it was captured above, execute throws a
            // rejection, and the catch clears isProcessing again.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        processFrame(frame);
                    } finally {
                        isProcessing = false;
                    }
                }
            });
        } catch (Exception e) {
            // 已停止监测
            isProcessing = false;
        }
    }

    @Override
    public void processFrame(ProxyFrame frame) {
        OriginalSkeletonModel original = frame2OriginalSkeletonModel(frame);
        // isMonitoring is checked again after the slow skeleton step, so a pause that happens
        // during recognition discards the result.
        if (original == null || !isMonitoring) {
            return;
        }
        SkeletonModel skeleton = new SkeletonModel(original.joints, (int) original.maxWidth, (int) original.maxHeight);
        checkTouch(skeleton);
    }

    private void checkTouch(SkeletonModel skeleton) {
        float cameraScale = CommonFactory.getCameraScale();
        long now = System.currentTimeMillis();
        for (MotionModel.FloaterModel floater : motionModel.floaterList) {
            if (floater == null || floater.positionRange == null) {
                continue;
            }
            RangeModel range = floater.positionRange;
            // The range is in mask coordinates, and cameraScale converts it to the preview pixels
            // the joints use. For example, originX 100, width 50 and scale 1.5 give left 150 and
            // right 225. A rectangle with zero or negative size never matches.
            RectF rect = new RectF(range.originX * cameraScale, range.originY * cameraScale,
                    (range.originX + range.width) * cameraScale, (range.originY + range.height) * cameraScale);
            if (rect.isEmpty()) {
                continue;
            }
            boolean touching = false;
            for (int type : TOUCH_JOINTS) {
                // If the skeleton has fewer joints than an index, that joint is simply skipped.
                if (skeleton.joints == null || type >= skeleton.joints.size()) {
                    continue;
                }
                OriginalSkeletonJointModel joint = skeleton.joints.get(type);
                if (joint != null && !joint.isIllegal() && rect.contains(joint.x, joint.y)) {
                    touching = true;
                    break;
                }
            }
            boolean wasTouching;
            synchronized (touchingFloaters) {
                // The set is locked because startMonitoringFloaters clears it from another thread.
                wasTouching = touchingFloaters.contains(floater.floaterId);
                if (touching) {
                    touchingFloaters.add(floater.floaterId);
                } else {
                    touchingFloaters.remove(floater.floaterId);
                }
            }
            // Only the change from not touching to touching fires, so a hand resting inside a
            // floater counts once.
            if (!touching || wasTouching) {
                continue;
            }
            // minInterval is in seconds, and a lastTouchTS of 0 means the floater was never
            // touched. For example, a touch 1000 ms after the last one with minInterval 2 is
            // skipped, because 1000 < 2000. The floater stays in the set anyway, so the joint must
            // leave and come back in before it can count.
            if (floater.lastTouchTS > 0 && now - floater.lastTouchTS < floater.minInterval * 1000) {
                continue;
            }
            floater.lastTouchTS = now;
            LogHelper.i(TAG, "floater touched " + floater.floaterId);
            EventBusEvents.FloaterTouchedEvent event = new EventBusEvents.FloaterTouchedEvent();
            event.model = floater;
            EventBusManager.post(event);
        }
    }
}
