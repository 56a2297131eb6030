/*
 * Stand-in for GSYVideoPlayer's GSYVideoType: the global picture scaling. SCREEN_TYPE_DEFAULT
 * fits the whole picture in the view; SCREEN_TYPE_FULL fills the view (cropping); the other types
 * keep the picture's aspect (16:9, 4:3) or stretch it (MATCH_FULL).
 */
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_16_9 = 1;
    public static final int SCREEN_TYPE_4_3 = 2;
    public static final int SCREEN_TYPE_FULL = 4;
    public static final int SCREEN_MATCH_FULL = -4;

    private static int sShowType = SCREEN_TYPE_DEFAULT;

    public static void setShowType(int type) {
        sShowType = type;
    }

    public static int getShowType() {
        return sShowType;
    }
}
