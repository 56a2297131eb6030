/*
 * Stand-in for the app's own pose engine (engine type 0, "RennoRel"), whose model and native
 * inference are not part of the sources. yuv2rgb really converts the NV21 frame to a bitmap; run2
 * does not infer: it answers the key points of the pose-track frame that the last converted frame
 * came from (com.otaliastudios.cameraview.PoseTrack, filled by the camera device stand-in), in
 * pixels of the width x height picture the caller names, unchanged. A joint counts as detected when
 * its track score is above 0.4, as the SenseTime path of PosenetManager does.
 */
package com.rennorel.android.skeleton;

import android.content.Context;
import android.graphics.Bitmap;

import com.otaliastudios.cameraview.PoseTrack;

/**
 * Singleton that turns NV21 frames into bitmaps and reports the key points recorded for the last
 * converted frame. Both methods lock the instance, so run2 never sees mLastPose while yuv2rgb is
 * replacing it.
 */
public class SkeletonEngine {
    /**
     * The size of Human's arrays; run2 reads no more joints than this.
     */
    private static final int PART_COUNT = 14;
    private static final float MIN_SCORE = 0.4f;

    private static volatile SkeletonEngine instance;

    /**
     * Pose of the frame last passed to yuv2rgb; run2 is called right after it (SkeletonManager
     * serialises the two calls).
     */
    private PoseTrack.Pose mLastPose;

    public static SkeletonEngine getInstance() {
        if (instance == null) {
            synchronized (SkeletonEngine.class) {
                if (instance == null) {
                    instance = new SkeletonEngine();
                }
            }
        }
        return instance;
    }

    /**
     * 识别结果：parts_flag[i] 表示第 i 个关键点是否识别到，parts[i] 为其 x、y
     */
    public static class Human {
        public boolean[] parts_flag = new boolean[PART_COUNT];
        public float[][] parts = new float[PART_COUNT][2];
    }

    /**
     * NV21 (Y plane + interleaved VU) to an ARGB_8888 bitmap of width x height.
     */
    public synchronized Bitmap yuv2rgb(byte[] yuv, int width, int height) {
        mLastPose = PoseTrack.lookup(yuv);
        int[] argb = new int[width * height];
        int frameSize = width * height;
        // Without the full chroma half-plane, u and v stay 0 and the picture comes out grey. A
        // null or short luma buffer gives black pixels where bytes are missing.
        boolean hasChroma = yuv != null && yuv.length >= frameSize * 3 / 2;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two image rows, so row j reads chroma row j/2. For width 640,
            // rows 4 and 5 both start at frameSize + 1280.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int index = j * width + i;
                int y = yuv != null && index < yuv.length ? (0xFF & yuv[index]) - 16 : 0;
                if (y < 0) {
                    y = 0;
                }
                // A V, U pair is read at each even column and reused for the odd column after it.
                if ((i & 1) == 0 && hasChroma) {
                    v = (0xFF & yuv[uvp++]) - 128;
                    u = (0xFF & yuv[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Products are clamped to 0..262143, which fits in 18 bits, and dropping the low
                // 10 bits leaves 0..255. So r<<6 moves bits 10..17 into the red byte, g>>2 into
                // green and b>>10 into blue.
                argb[index] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }

    /**
     * Key points of the last converted frame in a width x height picture; null when that frame
     * shows no body.
     */
    public synchronized Human run2(Context context, int width, int height, Bitmap bitmap) {
        PoseTrack.Pose pose = mLastPose;
        // Each pose is used once: a second run2 without a new yuv2rgb returns null.
        mLastPose = null;
        if (pose == null || pose.joints == null) {
            return null;
        }
        Human human = new Human();
        boolean any = false;
        for (int i = 0; i < PART_COUNT && i < pose.joints.length; i++) {
            float[] joint = pose.joints[i];
            if (joint == null || joint.length < 2) {
                continue;
            }
            // A joint with no third value counts as fully confident. It must also lie inside the
            // width by height picture, edges included.
            float score = joint.length > 2 ? joint[2] : 1f;
            if (score > MIN_SCORE && joint[0] >= 0 && joint[0] <= width && joint[1] >= 0 && joint[1] <= height) {
                human.parts_flag[i] = true;
                human.parts[i][0] = joint[0];
                human.parts[i][1] = joint[1];
                any = true;
            }
        }
        // A pose where no joint passes these checks is reported as null, the same as no body.
        return any ? human : null;
    }
}
