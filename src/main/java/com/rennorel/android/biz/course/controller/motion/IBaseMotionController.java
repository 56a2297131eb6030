/*
 * Lifecycle of one motion: load it with its model, pause and resume it, feed it camera frames with
 * a sample index, and unload it, saying whether it completed.
 */
package com.rennorel.android.biz.course.controller.motion;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;

/**
 * 单个动作的生命周期
 */
public interface IBaseMotionController {
    void motionDidLoad(MotionModel motionModel);

    void motionWillUnload(boolean isComplete);

    void motionDidPaused();

    void motionDidResumed();

    void motionShouldUpdateImage(ProxyFrame proxyFrame, int sampleIndex);
}
