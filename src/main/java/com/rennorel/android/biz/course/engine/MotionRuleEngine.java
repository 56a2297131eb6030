/*
 * Turns camera frames into skeleton poses and checks them against the motion model's rules,
 * posting results on the event bus. updateImageSampleBuffer accepts a frame only while state is 2
 * and queues processFrame on a single-thread executor. processFrame computes the skeleton, adjusts
 * self-adapting floaters, and then checks trigger rules (poseRuleType 1) and holding rules
 * (poseRuleType 0). A trigger match posts one event and mutes trigger checks for 5 s. While every
 * holding rule matches, a UI-thread timer counts seconds into holdingTime. The timer stops once no
 * full match has been seen for more than 2 s. Rules must be loaded before startProcessing, and
 * unloadAllRules ends use of the executor.
 */
package com.rennorel.android.biz.course.engine;

import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Size;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.PoseSDK.SkeletonModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.rennorel.android.skeleton.SkeletonManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class MotionRuleEngine extends BaseEngine {
    private static final String TAG = "MotionRuleEngine";
    /**
     * Runs frames one at a time in arrival order; unloadAllRules shuts it down and sets it to
     * null.
     */
    private ExecutorService executorService;
    /**
     * The queued task reads this field when it runs, so it processes the most recently frozen
     * frame.
     */
    private ProxyFrame lastFrame;
    private List<MotionModel.PoseRuleModel> triggerRules;
    private List<MotionModel.PoseRuleModel> holdingRules;
    private CountDownTimer holdingRulesTimer;
    /**
     * 0 until startProcessing, 2 while frames are accepted, 1 while a frame is being processed, 3
     * after pauseProcessing.
     */
    private volatile int state = 0;
    /**
     * Set by a trigger match and cleared 5 s later on the UI handler or by unloadTriggerRules.
     */
    private boolean ignoreTriggerRules = false;
    /**
     * Whole epoch seconds of the last frame that matched every holding rule; 0 means no match
     * since unload.
     */
    private long lastHoldingTimeStamp = 0;
    /**
     * Counts timer ticks across timer restarts; only unloadHoldingRules resets it.
     */
    private volatile long holdingTime = 0;


    public MotionRuleEngine(MotionModel motionModel) {
        super(motionModel);
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * If the model or its rule list is null, the method returns and any previously loaded list
     * stays in place.
     */
    public void loadTriggerRules() {
        if(motionModel == null) {
            return;
        }

        if(motionModel.ruleList == null) {
            return;
        }

        List<MotionModel.PoseRuleModel> triggerRules = new ArrayList<>();
        for (MotionModel.PoseRuleModel ruleModel : motionModel.ruleList) {
            if(ruleModel.poseRuleType == 1) {
                triggerRules.add(ruleModel);
            }
        }

        this.triggerRules = triggerRules;

        LogHelper.i(TAG, "Trigger rules loaded");
    }

    /**
     * Same filtering as loadTriggerRules, but keeps rules of type 0, which judgeHoldingRules
     * requires to match together.
     */
    public void loadHoldingRules() {
        if(motionModel == null) {
            return;
        }

        if(motionModel.ruleList == null) {
            return;
        }

        List<MotionModel.PoseRuleModel> holdingRules = new ArrayList<>();
        for (MotionModel.PoseRuleModel ruleModel : motionModel.ruleList) {
            if(ruleModel.poseRuleType == 0) {
                holdingRules.add(ruleModel);
            }
        }


        this.holdingRules = holdingRules;

        LogHelper.i(TAG, "Holding rules loaded");
    }

    public void unloadTriggerRules() {
        // The list is cleared only when ObjectHelper.isIllegal returns false, but trigger checking
        // is re-enabled in every case.
        if(!ObjectHelper.isIllegal(triggerRules)) {
            triggerRules.clear();
            triggerRules = null;
        }
        ignoreTriggerRules = false;
    }

    public void unloadHoldingRules() {
        if(holdingRules != null) {
            holdingRules.clear();
            holdingRules = null;
        }
        // The timer stop is posted to the UI thread, so it completes after this method returns.
        stopHoldingRulesTimer();
        lastHoldingTimeStamp = 0;
        holdingTime = 0;
    }

    public void unloadAllRules() {
        if(executorService != null) {
            // Queued behind frames already waiting, so those frames still see the loaded rules;
            // after shutdown, later frames hit the null or isShutdown check or the rejection
            // catch.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    unloadTriggerRules();
                    unloadHoldingRules();
                    executorService.shutdownNow();
                    executorService = null;
                }
            });
        }
    }

    @Override
    public void startProcessing() {
        state = 2;
    }

    @Override
    public void pauseProcessing() {
        // Locked so the write cannot interleave with the queued task's check-and-set of state.
        synchronized (this) {
            state = 3;
        }
        stopHoldingRulesTimer();
    }

    @Override
    public void resumeProcessing() {
        state = 2;
    }

    /**
     * Base engine accepts every frame; an override can return false to skip processing.
     */
    public boolean needToProcessImage() {
        return true;
    }

    @Override
    public void updateImageSampleBuffer(ProxyFrame proxyFrame) {
        // Frames that arrive while a frame is in progress (state 1) or while paused are dropped,
        // and lastFrame is left unchanged.
        if(state != 2) {
            return;
        }

        if(!needToProcessImage()) {
            return;
        }

        lastFrame = proxyFrame.freeze();
        LogHelper.i(TAG, "MotionRuleEngine updateImageSampleBuffer");
        // Read once into a local because unloadAllRules can null the field from the executor
        // thread.
        ExecutorService executor = executorService;
        if(executor != null && !executor.isShutdown()) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The task writes 2 back only if no pause was issued while the frame was
                        // being processed; otherwise it stops any timer the frame restarted.
                        synchronized (MotionRuleEngine.this) {
                            // A frame queued before a pause is skipped.
                            if(state != 2) {
                                return;
                            }
                            // While state is 1, updateImageSampleBuffer drops incoming frames, so
                            // at most one frame is in flight.
                            state = 1;
                        }
                        processFrame(lastFrame);
                        boolean paused;
                        synchronized (MotionRuleEngine.this) {
                            paused = state == 3;
                            if(state == 1) {
                                state = 2;
                            }
                        }
                        if(paused) {
                            stopHoldingRulesTimer();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // Executor was shut down by unloadAllRules; the frame is dropped.
            }
        }
    }

    @Override
    public void processFrame(ProxyFrame proxyFrame) {
        SkeletonManager.Data data = new SkeletonManager.Data();
        data.size = new Size(proxyFrame.getSize().getWidth(), proxyFrame.getSize().getHeight());
        data.yuv = proxyFrame.getData();
        // Orientation comes from the motion model, not from the frame.
        data.headOrientation = motionModel.getHeadOrientation();

        OriginalSkeletonModel model = SkeletonManager.calculate(BizApplication.getInstance(), data);

        EventBusEvents.OriginalSkeletonModelEvent event = new EventBusEvents.OriginalSkeletonModelEvent();
        event.model = model;
        // Posted even when no skeleton was found, so listeners receive a null model.
        EventBusManager.post(event);

        if(model != null) {
            // The skeleton's float extents are truncated to int for the pose model's image size.
            int imageWidth = (int) model.maxWidth;
            int imageHeight = (int) model.maxHeight;

            SkeletonModel skeletonModel = new SkeletonModel(model.joints, imageWidth, imageHeight);

            handleFloatAdaptive(skeletonModel);

            judgeTriggerRules(skeletonModel);
            judgeHoldingRules(skeletonModel);
        }
        else {
            // With no skeleton, the timer stops only after the 2 s grace period that
            // checkIfShouldStopHoldingRulesTimer applies.
            checkIfShouldStopHoldingRulesTimer();
        }
    }

    /**
     * Does work only if some floater has floatSelfAdaption. Each frame it restores a floater's
     * positionRange from the saved originals before transforming it, so orientation changes do not
     * pile up from frame to frame.
     */
    private void handleFloatAdaptive(SkeletonModel model) {
        if(model == null) {
            return;
        }

        boolean needToUpdateFloat = false;
        for (MotionModel.FloaterModel floaterModel : motionModel.floaterList) {
            if(floaterModel != null && floaterModel.floatSelfAdaption) {
                needToUpdateFloat = true;
                break;
            }
        }
        if(!needToUpdateFloat) {
            return;
        }


        //保存模型原始坐标，以便在旋转丢失时还原
        if(motionModel.originFloaterList == null) {
            motionModel.originFloaterList = (List<MotionModel.FloaterModel>) ObjectHelper.deepCopy(motionModel.floaterList);
        }

        for(int i = 0; i < motionModel.floaterList.size(); i++) {
            MotionModel.FloaterModel floaterModel = motionModel.floaterList.get(i);
            if(floaterModel != null && motionModel.originFloaterList != null
                    && motionModel.originFloaterList.get(i) != null) {
                //使用原始的属性进行修改，修改完后再deepcopy
                floaterModel.positionRange = (RangeModel) ObjectHelper.deepCopy(motionModel.originFloaterList.get(i).positionRange);

                // The transform depends only on the skeleton and mask layer, yet it is recomputed
                // for every floater.
                MotionPositionEngine.TransformModel transformModel = MotionPositionEngine.getTransformModel(model,
                        motionModel.maskLayer, false);
                if (transformModel != null) {
                    MotionPositionEngine.doUpdateFloaterByOrientation(transformModel, motionModel, floaterModel);

                    // 需要走position引擎的算法
                    EventBusEvents.UpdateFloaterEvent event = new EventBusEvents.UpdateFloaterEvent();

                    // The event carries no fields; it only signals that floater ranges changed.
                    EventBusManager.post(event);
                }
            }
        }

    }

    /**
     * 判断触发类规则
     */
    public void judgeTriggerRules(SkeletonModel model) {
        // Rules are tried in list order, and only the first match is handled on each frame.
        if(ignoreTriggerRules) {
            LogHelper.i(TAG, "ignore trigger rules");
            return;
        }
        if(triggerRules == null) {
            return;
        }

        for (MotionModel.PoseRuleModel triggerRule : triggerRules) {
            boolean conformsToPoseRule = model.conformsToPoseRule(triggerRule);
            if(conformsToPoseRule) {
                processTriggerRules(triggerRule);
                return;
            }
        }
    }

    /**
     * 处理触发类规则
     */
    public void processTriggerRules(MotionModel.PoseRuleModel triggerRule) {
        // Set before posting so frames processed during the next 5000 ms skip trigger matching.
        ignoreTriggerRules = true;
        EventBusEvents.TriggerRuleOccuredEvent event = new EventBusEvents.TriggerRuleOccuredEvent();
        event.ruleModel = triggerRule;
        EventBusManager.post(event);

        UIHandler.postDelayed(5000, new Runnable() {
            @Override
            public void run() {
                ignoreTriggerRules = false;
            }
        });
    }


    /**
     * 判断并处理持续类规则
     */
    public void judgeHoldingRules(SkeletonModel model) {
        // Returns without reporting to KcalCalculateManager or touching the timer when no holding
        // rules are loaded.
        if(holdingRules == null || holdingRules.size() == 0) {
            LogHelper.i(TAG, "has not load rules");
            return;
        }

        // Every holding rule must match; the first mismatch ends the loop.
        boolean conformsToAllPoseRule = true;
        for (MotionModel.PoseRuleModel holdingRule : holdingRules) {
            boolean conformsToPoseRule = model.conformsToPoseRule(holdingRule);
            if(!conformsToPoseRule) {
                conformsToAllPoseRule = false;
                break;
            }
        }

        KcalCalculateManager.getInstance().setConformsToPoseRule(conformsToAllPoseRule);

        if(conformsToAllPoseRule) {
            lastHoldingTimeStamp = System.currentTimeMillis() / 1000;
            // Calling this on every matching frame is harmless, because the posted runnable
            // returns when a timer already exists.
            startHoldingRulesTimer();
        }
        else {
            checkIfShouldStopHoldingRulesTimer();
        }
    }


    /**
     * Works in whole seconds with a strict comparison. For example, if the last match was at 100,
     * the timer keeps running at 102 and stops at 103. A timestamp of 0 stops it at once.
     */
    public void checkIfShouldStopHoldingRulesTimer() {
        long currentTimeStamp = System.currentTimeMillis() / 1000;
        if(currentTimeStamp - lastHoldingTimeStamp > 2) {
            stopHoldingRulesTimer();
        }
    }

    public void startHoldingRulesTimer() {
        // Runs on the UI thread, so holdingRulesTimer is read and written on one thread, and the
        // CountDownTimer's callbacks run on that thread's looper.
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(holdingRulesTimer != null) {
                    LogHelper.i(TAG, "holding timer already started");
                    return;
                }

                EventBusManager.post(new EventBusEvents.HoldingRuleStartTimerEvent());
                // 21,600,000 ms with a 1000 ms interval, so holdingTime advances about once per
                // second for up to six hours.
                final long SIX_HOURS = 60 * 60 * 1000 * 6;
                holdingRulesTimer = new CountDownTimer(SIX_HOURS, 1000) {
                    @Override
                    public void onTick(long l) {
                        ++holdingTime;
                        LogHelper.i(TAG, "RuleEngine holding time updated holdingtime == " + holdingTime +
                                " | Thread.currentThread().getId() == " + Thread.currentThread().getId() +
                                " | isMainThread == " + isMainThread());

                        EventBusEvents.HoldingTimeChangedEvent event = new EventBusEvents.HoldingTimeChangedEvent();
                        event.holdingTime = holdingTime;
                        EventBusManager.post(event);
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                holdingRulesTimer.start();
            }
        });
    }

    public void stopHoldingRulesTimer() {
        // Posted to the same UI queue as starts, so start and stop requests take effect in the
        // order they were issued.
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(holdingRulesTimer != null) {
                    holdingRulesTimer.cancel();
                    holdingRulesTimer = null;
                    // The stop event is posted only when a timer was actually running.
                    EventBusManager.post(new EventBusEvents.HoldingRuleStopTimer());
                    LogHelper.i(TAG, "stop predict holding rule timer");
                }
            }
        });

    }

    /**
     * Used only for the tick log line.
     */
    public boolean isMainThread() {
       return Looper.getMainLooper() == Looper.myLooper();
    }
}
