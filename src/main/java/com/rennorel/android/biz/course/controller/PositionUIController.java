/*
 * Measures the position-lock step. onCreate stamps a start time, resets the counters and
 * subscribes to the event bus. Each PositionEngineEvent either counts a failed frame or, on the
 * first success, logs and tracks the elapsed time. onDestroy unsubscribes. setMotionModel must be
 * called before the lock succeeds for the report to carry the motion name and id; otherwise an
 * empty name and id 0 are sent.
 */
package com.rennorel.android.biz.course.controller;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站位页的统计：记录从进入站位到第一次锁定成功所用的时间，以及期间锁定失败的帧数
 */
public class PositionUIController {
    private static final String TAG = "PositionUIController";

    private MotionModel motionModel;
    private long startTime;
    private int failCount;
    /**
     * Latches after the first success, so later events, successful or not, are ignored and the
     * report is sent once per onCreate.
     */
    private boolean hasLocated;

    public void onCreate() {
        startTime = System.currentTimeMillis();
        failCount = 0;
        hasLocated = false;
        EventBusManager.register(this);
    }

    public void onDestroy() {
        EventBusManager.unregister(this);
        motionModel = null;
    }

    public void setMotionModel(MotionModel motionModel) {
        this.motionModel = motionModel;
    }

    @Subscribe
    public void onEvent(EventBusEvents.PositionEngineEvent event) {
        if (hasLocated) {
            return;
        }
        if (!event.success) {
            failCount++;
            return;
        }
        hasLocated = true;
        // Wall-clock difference: a start at 1000 and a success at 3500 gives a cost of 2500 ms.
        long cost = System.currentTimeMillis() - startTime;
        String motionName = motionModel == null ? "" : motionModel.motionName;
        LogHelper.i(TAG, "position located motion " + motionName + " cost " + cost + "ms fail frames " + failCount);
        AliLogManager.loge(TAG, "position located cost " + cost + " failCount " + failCount);
        JSONObject properties = new JSONObject();
        try {
            properties.put("motionId", motionModel == null ? 0 : motionModel.motionId);
            properties.put("lockCostMs", cost);
            properties.put("dynamicLock", event.enableDynamicLock);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GIOManager.track("client_position_locked", properties);
    }
}
