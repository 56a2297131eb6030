/*
 * Stand-in for the SenseTime STMobile human-action SDK (com.sensetime.stmobile, native, not served
 * by any registry). The pose detector is a device: humanActionDetect returns the body that the run's
 * pose track put in the frame it is given. The camera device stand-in (CameraView) builds each
 * frame from the track and com.otaliastudios.cameraview.PoseTrack.lookup finds the pose of a
 * frame buffer again, also after the app rotated, mirrored or copied it. Key points come back in
 * SenseTime order, in pixels of the image given, unchanged (no model runs; the model file names are
 * only kept). As the SDK does, detection answers null before an instance is created, and bodies
 * only when the detect config asks for body key points and the param BODY_LIMIT (9) allows them.
 */
package com.sensetime.stmobile;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.otaliastudios.cameraview.PoseTrack;
import com.sensetime.stmobile.model.STHumanAction;
import com.sensetime.stmobile.model.STMobileBodyInfo;
import com.sensetime.stmobile.model.STPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STMobileHumanActionNative {
    public static final int ST_OK = 0;
    public static final int ST_E_INVALIDARG = -1;
    public static final int ST_E_HANDLE = -2;

    /** Detect config bit: body key points. */
    public static final long ST_MOBILE_BODY_KEYPOINTS = 0x08000000L;
    /** setParam type: the most bodies one detection returns. */
    public static final int ST_HUMAN_ACTION_PARAM_BODY_LIMIT = 9;

    private volatile boolean mCreated;
    private final List<String> mModels = new ArrayList<>();
    private final Map<Integer, Float> mParams = new HashMap<>();

    public int createInstanceFromAssetFile(String modelName, int config, AssetManager assetManager) {
        if (TextUtils.isEmpty(modelName) || assetManager == null) {
            return ST_E_INVALIDARG;
        }
        synchronized (this) {
            mModels.add(modelName);
        }
        mCreated = true;
        return ST_OK;
    }

    public int addSubModelFromAssetFile(String modelName, AssetManager assetManager) {
        if (!mCreated) {
            return ST_E_HANDLE;
        }
        if (TextUtils.isEmpty(modelName) || assetManager == null) {
            return ST_E_INVALIDARG;
        }
        synchronized (this) {
            mModels.add(modelName);
        }
        return ST_OK;
    }

    public int setParam(int type, float value) {
        if (!mCreated) {
            return ST_E_HANDLE;
        }
        synchronized (this) {
            mParams.put(type, value);
        }
        return ST_OK;
    }

    private synchronized int bodyLimit() {
        Float limit = mParams.get(ST_HUMAN_ACTION_PARAM_BODY_LIMIT);
        return limit == null ? 1 : Math.max(1, (int) limit.floatValue());
    }

    /**
     * @param imageData   the frame (format 3 = NV21)
     * @param orientation how the image is turned (0 = upright)
     */
    public STHumanAction humanActionDetect(byte[] imageData, int pixelFormat, long detectConfig,
                                           int orientation, int imageWidth, int imageHeight) {
        // pixelFormat and orientation are never read, and the size is only checked to be above
        // zero: the pose comes from the buffer's marker bytes through PoseTrack.lookup, not from a
        // detection on the image as the SDK does.
        if (!mCreated || imageData == null || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        STHumanAction action = new STHumanAction();
        List<STMobileBodyInfo> bodies = new ArrayList<>();
        if ((detectConfig & ST_MOBILE_BODY_KEYPOINTS) != 0) {
            PoseTrack.Pose pose = PoseTrack.lookup(imageData);
            if (pose != null && bodies.size() < bodyLimit()) {
                float[][] points = pose.senseTimeKeyPoints();
                STMobileBodyInfo body = new STMobileBodyInfo();
                body.id = 0;
                body.keyPointsCount = points.length;
                body.keyPoints = new STPoint[points.length];
                body.keyPointsScore = new float[points.length];
                for (int i = 0; i < points.length; i++) {
                    body.keyPoints[i] = new STPoint(points[i][0], points[i][1]);
                    body.keyPointsScore[i] = points[i][2];
                }
                bodies.add(body);
            }
        }
        action.bodys = bodies.toArray(new STMobileBodyInfo[0]);
        action.bodyCount = action.bodys.length;
        return action;
    }
}
