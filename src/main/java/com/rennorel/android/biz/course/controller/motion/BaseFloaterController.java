/*
 * Counts user touches on on-screen floaters during one motion and turns them into progress,
 * completion and pacing events. motionDidLoad resets the counters, builds a MotionFloaterEngine
 * and registers for events. Frames are forwarded to the engine, pause and resume stop and restart
 * its monitoring, and motionWillUnload drops the engine and unregisters. Each touch on a counting
 * floater increases roundTimes, broadcasts the new count and checks the pace against the previous
 * touch; reaching roundCount posts a completion event after a delay.
 */
package com.rennorel.android.biz.course.controller.motion;

import com.rennorel.android.biz.course.engine.MotionFloaterEngine;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;

import org.greenrobot.eventbus.Subscribe;

public class BaseFloaterController implements IBaseMotionController {

    private final static String TAG = "BaseFloaterController";

    private MotionFloaterEngine floaterEngine;

    private MotionModel motionModel;

    /**
     * Touches counted so far and the target taken from the model; a target of zero or less
     * disables completion.
     */
    private int roundTimes;
    private int roundCount;

    /**
     * Time of the previous counted touch in whole seconds; -1 means no touch yet, so the first
     * touch is never judged too fast or too slow.
     */
    private long lastCounterFloaterTouchingTS;

    @Override
    public void motionDidLoad(MotionModel model) {
        this.motionModel = model;
        roundTimes = 0;
        roundCount = model.roundCount;
        floaterEngine = new MotionFloaterEngine(model);

        lastCounterFloaterTouchingTS = -1;
        EventBusManager.register(this);
    }

    @Override
    public void motionWillUnload(boolean isComplete) {
        lastCounterFloaterTouchingTS = -1;
        unloadFloaters();
        // After this, motionShouldUpdateImage and the delayed task in loadFloaters see null and do
        // nothing.
        floaterEngine = null;
        EventBusManager.unregister(this);
    }

    @Override
    public void motionDidPaused() {
        floaterEngine.stopMonitoringFloaters();
    }

    @Override
    public void motionDidResumed() {
        floaterEngine.resumeMonitoringFloaters();
    }

    @Override
    public void motionShouldUpdateImage(ProxyFrame proxyFrame, int sampleIndex) {
        if (floaterEngine == null) {
            LogHelper.e(TAG, "motionShouldUpdateImage floaterEngine == null");
            return;
        }
        floaterEngine.updateFrame(proxyFrame);
    }

    public void unloadFloaters() {
        if (floaterEngine != null) {
            floaterEngine.stopMonitoringFloaters();
        }
    }

    public void loadFloaters() {
        // Monitoring starts 800 ms later; the null check inside skips it if the motion was
        // unloaded in the meantime.
        UIHandler.postDelayed(800, new Runnable() {
            @Override
            public void run() {
                if (floaterEngine == null) {
                    return;
                }
                floaterEngine.startMonitoringFloaters();
            }
        });
    }

    /**
     * With no threadMode given, EventBus delivers this on the posting thread.
     */
    @Subscribe
    public void onEvent(EventBusEvents.FloaterTouchedEvent event) {
        LogHelper.i(TAG, "FloaterTouchedEvent");
        if (event == null) {
            return;
        }
        // 仅对计数型的浮窗进行处理
        if (event.model.floaterType == 0) {
            roundTimes++;

            EventBusEvents.FloaterTouchCountChangedEvent event1 = new EventBusEvents.FloaterTouchCountChangedEvent();
            event1.roundTimes = roundTimes;
            EventBusManager.post(event1);
            checkTouchingTooFastOrTooSlow();

            LogHelper.i(TAG, "FloaterTouchedEvent roundCount = " + roundCount + "roundTimes = " + roundTimes);
            if (roundCount <= 0) {
                return;
            }

            // Touches past the target are still counted and broadcast above but post no further
            // completion, so completion fires only on the touch that makes roundTimes equal
            // roundCount.
            if (roundTimes > roundCount) {
                return;
            }

            if (roundTimes == roundCount) {
                UIHandler.postDelayed(800, new Runnable() {
                    @Override
                    public void run() {
                        EventBusManager.post(new EventBusEvents.FloaterRoundCountCompleteEvent());
                    }
                });
            }
        }
    }

    public void checkTouchingTooFastOrTooSlow() {
        // Integer division truncates to whole seconds. With tooFastInterval 2 and tooSlowInterval
        // 5, a 2 s gap is below 2.5 and posts type 1, a 6 s gap exceeds 5 and posts type 2, and
        // gaps of 3 to 5 s post nothing.
        long now = System.currentTimeMillis() / 1000;
        if(lastCounterFloaterTouchingTS == -1){
            LogHelper.i(TAG, "first touch counter floater.");
            lastCounterFloaterTouchingTS = now;
            return;
        }

        LogHelper.i(TAG, "now == " + now +
                " lastCounterFloaterTouchingTS == " + lastCounterFloaterTouchingTS +
                " tooFastInterval == " + motionModel.tooFastInterval +
                " tooSlowInterval == " + motionModel.tooSlowInterval);

        // An interval of zero or less turns that check off. The fast test runs first, so one touch
        // posts at most one notice.
        if(motionModel.tooFastInterval > 0 &&
                now - lastCounterFloaterTouchingTS < (motionModel.tooFastInterval +0.5)){
            // 太快了
            LogHelper.i(TAG, "touched too fast");
            EventBusEvents.NoticeTooFastOrTooSlowEvent event = new EventBusEvents.NoticeTooFastOrTooSlowEvent();
            event.motionModel = motionModel;
            event.type = 1;
            EventBusManager.post(event);
        }else if(motionModel.tooSlowInterval > 0 &&
                now - lastCounterFloaterTouchingTS > motionModel.tooSlowInterval){
            // 太慢了
            LogHelper.i(TAG, "touched too slow");
            EventBusEvents.NoticeTooFastOrTooSlowEvent event = new EventBusEvents.NoticeTooFastOrTooSlowEvent();
            event.motionModel = motionModel;
            event.type = 2;
            EventBusManager.post(event);
        }

        // Updated after every check, so each gap is measured from the previous counted touch.
        lastCounterFloaterTouchingTS = now;
    }
}
