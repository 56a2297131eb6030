/* Stand-in for GSYVideoPlayer's GSYModel: what one playback was set up with. */
package com.shuyu.gsyvideoplayer.model;

import java.io.File;
import java.util.Map;

/**
 * The library's GSYModel also carries a playback speed and other settings; this one has only URL,
 * headers, looping and cache.
 */
public class GSYModel {
    private final String mUrl;
    private final Map<String, String> mMapHeadData;
    private final boolean mLooping;
    private final boolean mCache;
    private final File mCachePath;

    public GSYModel(String url, Map<String, String> mapHeadData, boolean looping, boolean cache, File cachePath) {
        mUrl = url;
        mMapHeadData = mapHeadData;
        mLooping = looping;
        mCache = cache;
        mCachePath = cachePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getMapHeadData() {
        return mMapHeadData;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public boolean isCache() {
        return mCache;
    }

    public File getCachePath() {
        return mCachePath;
    }
}
