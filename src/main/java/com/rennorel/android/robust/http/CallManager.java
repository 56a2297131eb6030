/*
 * Process-wide list of in-flight Retrofit calls. Callers add a call when it starts and remove it
 * when it ends, and cancelAll cancels whatever is still listed and empties the list.
 */
package com.rennorel.android.robust.http;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Keeps the Robust calls in flight, so a new fetch or release() can cancel them.
 */
public class CallManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile CallManager mInstance;

    private final List<Call<?>> mCalls = new ArrayList<>();

    public static CallManager getInstance() {
        if (mInstance == null) {
            synchronized (CallManager.class) {
                if (mInstance == null) {
                    mInstance = new CallManager();
                }
            }
        }
        return mInstance;
    }

    public synchronized void add(Call<?> call) {
        if (call != null) {
            mCalls.add(call);
        }
    }

    public synchronized void remove(Call<?> call) {
        mCalls.remove(call);
    }

    public synchronized void cancelAll() {
        for (Call<?> call : mCalls) {
            // Calls already canceled are skipped. The list is cleared either way, so later remove
            // calls find nothing.
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
        mCalls.clear();
    }
}
