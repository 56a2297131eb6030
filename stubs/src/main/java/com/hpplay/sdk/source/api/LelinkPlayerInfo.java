/*
 * Stand-in for the Lebo cast SDK (com.hpplay.sdk.source): what to mirror to which receiver. It
 * only holds the values; LelinkSourceSDK reads them when mirroring starts.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.HashMap;
import java.util.Map;

public class LelinkPlayerInfo {
    private final Map<Integer, Object[]> mOptions = new HashMap<>();
    private LelinkServiceInfo mServiceInfo;
    private int mBitRateLevel;
    private int mResolutionLevel;
    private boolean mMirrorAudioEnable;

    public void setOption(int option, Object... values) {
        mOptions.put(option, values);
    }

    public void setLelinkServiceInfo(LelinkServiceInfo info) {
        mServiceInfo = info;
    }

    public LelinkServiceInfo getLelinkServiceInfo() {
        return mServiceInfo;
    }

    public void setBitRateLevel(int level) {
        mBitRateLevel = level;
    }

    public void setResolutionLevel(int level) {
        mResolutionLevel = level;
    }

    public void setMirrorAudioEnable(boolean enable) {
        mMirrorAudioEnable = enable;
    }

}
