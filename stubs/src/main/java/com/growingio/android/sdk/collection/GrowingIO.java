/*
 * Stand-in for the GrowingIO analytics SDK: nothing is sent. Tracked events, the user id and
 * people variables are kept in memory (getTrackedEvents / getPeopleVariables) for tests and the
 * host.
 */
package com.growingio.android.sdk.collection;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GrowingIO {
    private static final String TAG = "GrowingIO";
    private static final GrowingIO sInstance = new GrowingIO();

    /** One tracked event: id and its variables (null when none). */
    public static class Event {
        public final String eventId;
        public final JSONObject variables;
        public final long time;

        Event(String eventId, JSONObject variables) {
            this.eventId = eventId;
            this.variables = variables;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return eventId + (variables == null ? "" : " " + variables);
        }
    }

    private final List<Event> mEvents = new ArrayList<>();
    private final JSONObject mPeopleVariables = new JSONObject();
    private Configuration mConfiguration;
    private Context mContext;
    private String mUserId;

    public static GrowingIO startWithConfiguration(Context context, Configuration configuration) {
        synchronized (sInstance) {
            sInstance.mContext = context == null ? null : context.getApplicationContext();
            sInstance.mConfiguration = configuration;
        }
        return sInstance;
    }

    public static GrowingIO getInstance() {
        return sInstance;
    }

    public synchronized void track(String eventId) {
        track(eventId, null);
    }

    public synchronized void track(String eventId, JSONObject variables) {
        if (eventId == null) {
            return;
        }
        JSONObject copy = null;
        if (variables != null) {
            try {
                copy = new JSONObject(variables.toString());
            } catch (JSONException e) {
                copy = variables;
            }
        }
        Event event = new Event(eventId, copy);
        mEvents.add(event);
        if (mConfiguration != null && mConfiguration.mDebugMode) {
            Log.d(TAG, "track " + event);
        }
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setPeopleVariable(JSONObject variables) {
        if (variables == null) {
            return;
        }
        Iterator<String> keys = variables.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mPeopleVariables.put(key, variables.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    /** Events tracked so far, oldest first (a copy). */
    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<>(mEvents);
    }

    /** People variables set so far (a copy). */
    public synchronized JSONObject getPeopleVariables() {
        try {
            return new JSONObject(mPeopleVariables.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized boolean isStarted() {
        return mConfiguration != null;
    }
}
