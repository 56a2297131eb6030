/*
 * Stand-in for GSYVideoPlayer's VideoOptionModel: one ijkplayer option (category, name, value).
 * Kept by GSYVideoManager; the MediaPlayer-based stand-in has no use for them.
 */
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {
    private final int mCategory;
    private final String mName;
    private final int mValueInt;

    public VideoOptionModel(int category, String name, int value) {
        mCategory = category;
        mName = name;
        mValueInt = value;
    }

    public int getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public int getValueInt() {
        return mValueInt;
    }
}
