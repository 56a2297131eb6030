/*
 * Drives one motion by owning a MotionRuleEngine and a MotionPositionEngine built from its
 * MotionModel. motionDidLoad creates both engines, and frame updates, pause and resume are
 * forwarded to them. motionWillUnload tears them down, stops media playback and calorie
 * calculation, and broadcasts MotionWillUnload.
 */
package com.rennorel.android.biz.course.controller.motion;

import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.engine.MotionPositionEngine;
import com.rennorel.android.biz.course.engine.MotionRuleEngine;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;

/**********
 * 动作控制类
 **********/

public class BaseMotionController implements IBaseMotionController, ITimeline {

    private final static String TAG = "BaseMotionController";

    public MotionPositionEngine positionEngine;
    public MotionRuleEngine ruleEngine;
    public MotionModel model;

    @Override
    public void motionDidLoad(MotionModel motionModel) {
        LogHelper.i(TAG, "motionDidLoad motionName:" + motionModel.motionName);
        this.model = motionModel;
        buildMotionRuleEngine();
        positionEngine = new MotionPositionEngine(motionModel);
    }

    /**
     * Reads the model field, so it must run after model is assigned, as it does in motionDidLoad.
     */
    public void buildMotionRuleEngine() {
        ruleEngine = new MotionRuleEngine(model);
    }

    @Override
    public void motionWillUnload(boolean isComplete) {
        // The engines are unloaded and set to null, so later pause, resume or frame calls skip
        // them. MotionWillUnload is posted last, after playback and calorie calculation have
        // stopped.
        model = null;
        if (ruleEngine != null) {
            ruleEngine.unloadAllRules();
            ruleEngine = null;
        }
        unloadPositionEngine();
        MediaPlayerHelper.getInstance().stop();
        KcalCalculateManager.getInstance().stopCalculate();
        // 准备退出
        EventBusManager.post(new EventBusEvents.MotionWillUnload());
    }

    public void unloadPositionEngine() {
        if (positionEngine != null) {
            positionEngine.unloadAllRules();
            positionEngine = null;
        }

    }

    @Override
    public void motionDidPaused() {
        // model is dereferenced here, so this expects motionDidLoad to have run and
        // motionWillUnload not yet.
        LogHelper.i(TAG, "motionDidPaused motionName:" + model.motionName);
        if (ruleEngine != null) {
            ruleEngine.pauseProcessing();
        }
        if (positionEngine != null) {
            positionEngine.pauseProcessing();
        }
    }

    @Override
    public void motionDidResumed() {
        LogHelper.i(TAG, "motionDidResumed motionName:" + model.motionName);
        if (ruleEngine != null) {
            ruleEngine.resumeProcessing();
        }
        if (positionEngine != null) {
            positionEngine.resumeProcessing();
        }
    }

    @Override
    public void motionShouldUpdateImage(ProxyFrame proxyFrame, int sampleIndex) {
        // Frames go to the position engine while it exists and to the rule engine only once the
        // position engine is gone, never to both.
        if (positionEngine != null) {
            positionEngine.updateImageSampleBuffer(proxyFrame);
        } else if (ruleEngine != null) {
            ruleEngine.updateImageSampleBuffer(proxyFrame);
        }
    }

    @Override
    public void onTimelineProcess(long position, long totalDuration) {

    }

    @Override
    public void onTimelineComplete() {

    }
}
