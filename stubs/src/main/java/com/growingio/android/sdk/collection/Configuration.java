/* Stand-in for GrowingIO's Configuration: builder-style settings, kept for the in-memory tracker. */
package com.growingio.android.sdk.collection;

import com.growingio.android.sdk.deeplink.DeeplinkCallback;

public class Configuration {
    boolean mTrackAllFragments;
    boolean mTestMode;
    boolean mDebugMode;
    String mChannel;
    DeeplinkCallback mDeeplinkCallback;

    public Configuration trackAllFragments() {
        mTrackAllFragments = true;
        return this;
    }

    public Configuration setTestMode(boolean testMode) {
        mTestMode = testMode;
        return this;
    }

    public Configuration setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
        return this;
    }

    public Configuration setChannel(String channel) {
        mChannel = channel;
        return this;
    }

    public Configuration setDeeplinkCallback(DeeplinkCallback callback) {
        mDeeplinkCallback = callback;
        return this;
    }
}
