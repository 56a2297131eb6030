/*
 * Runs Alipay payments on a single background thread and turns each result into an AlipayEvent on
 * the event bus. getInstance lazily builds one shared manager, so all payments share its executor
 * and run one after another.
 */
package com.rennorel.android.thirdparty.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Alipay payment: hands the server's order string to the Alipay SDK off the main thread (PayTask
 * blocks until the user is done) and posts its result as an AlipayEvent; the pay flow then asks
 * the server for the order state.
 */
public class AlipayManager {

    private static final String TAG = "AlipayManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile AlipayManager mInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlipayManager getInstance() {
        if (mInstance == null) {
            synchronized (AlipayManager.class) {
                if (mInstance == null) {
                    mInstance = new AlipayManager();
                }
            }
        }
        return mInstance;
    }

    public void pay(final Activity activity, final String orderString) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The event is built before the call so it is still posted when payV2 throws; in
                // that case resultStatus and resultInfo stay null.
                EventBusEvents.AlipayEvent event = new EventBusEvents.AlipayEvent();
                try {
                    // The true argument asks the SDK to show its loading view while it works.
                    Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                    event.resultStatus = result == null ? null : result.get("resultStatus");
                    event.resultInfo = result == null ? null : result.get("result");
                } catch (Exception e) {
                    AliLogManager.loge(TAG, "payV2 failed " + e);
                }
                // Logged at error level for every outcome, including a null status.
                AliLogManager.loge(TAG, "pay resultStatus " + event.resultStatus);
                EventBusManager.post(event);
            }
        });
    }
}
