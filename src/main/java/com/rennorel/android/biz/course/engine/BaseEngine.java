/*
 * Defines the lifecycle every motion engine implements (start, pause, resume) and separates
 * receiving a camera frame from processing it. It also shares one helper that turns a frame into a
 * skeleton through SkeletonManager, using the head orientation of the held motion.
 */
package com.rennorel.android.biz.course.engine;

import android.util.Size;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.rennorel.android.skeleton.SkeletonManager;

/**
 * 动作引擎基类：持有当前动作，接收相机帧并逐帧处理
 */
public abstract class BaseEngine {

    protected MotionModel motionModel;

    public BaseEngine(MotionModel motionModel) {
        this.motionModel = motionModel;
    }

    public abstract void startProcessing();

    public abstract void pauseProcessing();

    public abstract void resumeProcessing();

    /**
     * 相机送来一帧
     */
    public abstract void updateImageSampleBuffer(ProxyFrame proxyFrame);

    /**
     * 处理一帧（在引擎自己的线程上）
     */
    public abstract void processFrame(ProxyFrame proxyFrame);

    /**
     * 帧 -> 骨骼；帧为空或识别不到人时返回 null
     */
    protected OriginalSkeletonModel frame2OriginalSkeletonModel(ProxyFrame frame) {
        // A frame with no size or no data returns null before any recognition work is done.
        // Callers treat this the same as "no person found".
        if (frame == null || frame.getSize() == null || frame.getData() == null) {
            return null;
        }
        SkeletonManager.Data data = new SkeletonManager.Data();
        data.size = new Size(frame.getSize().getWidth(), frame.getSize().getHeight());
        data.yuv = frame.getData();
        // Without a motion model, the head orientation passed to recognition defaults to 0.
        data.headOrientation = motionModel == null ? 0 : motionModel.getHeadOrientation();
        return SkeletonManager.calculate(BizApplication.getInstance(), data);
    }
}
