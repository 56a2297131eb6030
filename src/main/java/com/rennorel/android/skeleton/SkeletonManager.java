/*
 * Static entry point that turns one camera frame into an OriginalSkeletonModel using the engine
 * chosen by the static engine field. calculate builds a new PosenetManager for every frame from
 * the shared screen orientation and the weakly held SurfaceView, then dispatches on engine. init
 * starts SenseTime's asynchronous human-action setup, and start opens CameraActivity.
 */
package com.rennorel.android.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceView;

import com.rennorel.android.skeleton.sensetime.SenseTimeManager;

import java.lang.ref.WeakReference;

public class SkeletonManager {
    public static final int ENGINE_TYPE_BYTEDANCE = 3;
    public static final int ENGINE_TYPE_RENNOREL = 0;
    public static final int ENGINE_TYPE_SENSETIME = 4;
    public static final int ENGINE_TYPE_TCL_V1 = 1;
    public static final int ENGINE_TYPE_TCL_V2 = 2;
    private static final String TAG = "SkeletonManager";
    public static final String TAG_FRAME_PROCESS = "FrameProcess";
    /**
     * Chooses the branch in getOriginalSkeletonModel; the default 0 takes the raw-YUV path.
     */
    public static int engine = 0;
    public static boolean locationIsLegal = false;
    public static int screenOrientation = 1;
    /**
     * Held weakly so this static field does not keep the view alive; once it is cleared, the
     * posenet is built without a surface holder.
     */
    public static WeakReference<SurfaceView> wSurfaceView;

    /**
     * Per-frame input: the default engine reads only size and yuv, while engine 4 hands the whole
     * object to SenseTime processing.
     */
    public static class Data {
        public Bitmap bitmap;
        public int bodyCount;
        public int headOrientation;
        public Size size;
        public byte[] yuv;
    }

    public static void init(Context context) {
        SenseTimeManager.getInstance().initHumanAction(context);
    }

    public static void start(Context context) {
        // Expects an Activity context, because the intent carries no FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(context, CameraActivity.class));
    }

    private static PosenetManager buildPosenetManager(Context context, Size previewSize) {
        PosenetManager posenet = new PosenetManager(context);
        posenet.setScreenOrientation(screenOrientation);
        if (wSurfaceView != null && wSurfaceView.get() != null) {
            posenet.setSurfaceView(wSurfaceView.get());
            posenet.initSurfaceHolder();
        }
        posenet.setPreviewSize(previewSize);
        return posenet;
    }

    private static OriginalSkeletonModel getOriginalSkeletonModel(PosenetManager posenet, Data data) {
        // Engines 1 to 3 read the model without feeding this frame to the posenet. Engine 4
        // processes the whole Data through SenseTime, and any other value, 0 included, first
        // processes the raw YUV at its width and height.
        switch (engine) {
            case 1:
            case 2:
            case 3:
                return posenet.getOriginalSkeletonModel();
            case 4:
                posenet.processImageBySenseTime(data);
                return posenet.getOriginalSkeletonModel();
            default:
                posenet.processImage(data.size.getWidth(), data.size.getHeight(), data.yuv);
                return posenet.getOriginalSkeletonModel();
        }
    }

    /**
     * Synchronized on the class, so frames are handled one at a time. Null data returns null
     * before any PosenetManager is built.
     */
    public static synchronized OriginalSkeletonModel calculate(Context context, Data data) {
        if (data == null) {
            Log.i(TAG, "calculate data == null");
            return null;
        }
        PosenetManager posenet = buildPosenetManager(context, data.size);
        return getOriginalSkeletonModel(posenet, data);
    }
}
