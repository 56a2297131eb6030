/*
 * Wraps a single SenseTime human-action native handle behind a lazily created singleton.
 * initHumanAction starts the accelerometer and then, on a background thread, checks the license,
 * creates the handle from an asset model, sets parameters and adds the body sub-model.
 * humanActionDetect runs detection on one frame and returns the bodies found. Every use of the
 * handle goes through mHumanActionHandleLock, so a detect call made while the setup thread holds
 * the lock waits for setup to finish.
 */
package com.rennorel.android.skeleton.sensetime;

import android.content.Context;

import com.sensetime.stmobile.STMobileHumanActionNative;
import com.sensetime.stmobile.model.STHumanAction;
import com.sensetime.stmobile.model.STMobileBodyInfo;

public class SenseTimeManager {
    public static final int HEAD_ORIENTATION_LEFT = 2;
    public static final int HEAD_ORIENTATION_RIGHT = 3;
    public static final int HEAD_ORIENTATION_UP = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
    private static final String TAG = "SenseTimeManager";
    private static volatile SenseTimeManager instance;
    private STMobileHumanActionNative mSTMobileHumanActionNative = new STMobileHumanActionNative();
    private final Object mHumanActionHandleLock = new Object();
    /**
     * Detect flags passed on every humanActionDetect call; enableBody widens them with OR, so
     * calling it repeatedly leaves the value unchanged.
     */
    private long mHumanActionDetectConfig = 134217728;
    private int mHumanActionCreateConfig = 135184;

    /**
     * Double-checked locking on the volatile field yields one shared instance across threads.
     */
    public static SenseTimeManager getInstance() {
        if (instance == null) {
            synchronized (SenseTimeManager.class) {
                if (instance == null) {
                    instance = new SenseTimeManager();
                }
            }
        }
        return instance;
    }

    public void initHumanAction(final Context context) {
        new Accelerometer(context).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock for the whole setup keeps detection from using the handle
                // between its creation and its parameter setup.
                synchronized (SenseTimeManager.this.mHumanActionHandleLock) {
                    // The license result is only logged, and creation proceeds whatever it
                    // returns.
                    SenseTimeManager.checkLicense(context);
                    int result = SenseTimeManager.this.mSTMobileHumanActionNative.createInstanceFromAssetFile("M_SenseME_Body_1.6.0.model", SenseTimeManager.this.mHumanActionCreateConfig, context.getAssets());
                    LogUtils.i(SenseTimeManager.TAG, "create human action handle result: %d", new Object[]{Integer.valueOf(result)});
                    // Parameters and the body sub-model are applied only when creation returns 0;
                    // otherwise the detect config keeps its initial flags.
                    if (result == 0) {
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(8, 1.0f);
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(18, 1.0f);
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(17, 1.0f);
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(9, 1.0f);
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(15, 2.0f);
                        SenseTimeManager.this.mSTMobileHumanActionNative.setParam(25, 1.0f);
                        // Runs while this thread holds the handle lock; addSubModel takes the same
                        // lock again, which Java's reentrant monitors allow without deadlock.
                        SenseTimeManager.this.enableBody(context);
                    }
                }
            }
        }).start();
    }

    public static boolean checkLicense(Context context) {
        boolean isLicenseValid = STLicenseUtils.checkLicense(context);
        LogUtils.i(TAG, "checkLicense " + isLicenseValid, new Object[0]);
        return isLicenseValid;
    }

    public void enableBody(Context context) {
        // body detection flags
        this.mHumanActionDetectConfig |= 0x18000000L;
        addSubModel(context, "M_SenseME_Body_1.6.0.model");
    }

    /**
     * Takes the handle lock itself, so it serializes with detection when called from outside the
     * setup thread.
     */
    private void addSubModel(Context context, String modelName) {
        synchronized (this.mHumanActionHandleLock) {
            int result = this.mSTMobileHumanActionNative.addSubModelFromAssetFile(modelName, context.getAssets());
            LogUtils.i(TAG, "add sub model result: %d", new Object[]{Integer.valueOf(result)});
        }
    }

    public STMobileBodyInfo[] humanActionDetect(byte[] data, int imageWidth, int imageHeight, int frontCamera, int videoOrientation, float bodyLimit) {
        // Only a limit above 1 changes param 9, and the new value persists in the handle for later
        // calls; the five-argument overload passes 1.0 and so leaves the current setting
        // untouched.
        if (bodyLimit > 1.0f) {
            synchronized (this.mHumanActionHandleLock) {
                this.mSTMobileHumanActionNative.setParam(9, bodyLimit);
            }
            LogUtils.i(TAG, "humanActionDetect ST_HUMAN_ACTION_PARAM_BODY_LIMIT", new Object[0]);
        }
        long start = System.currentTimeMillis();
        int currentOrientation = 0;
        // Orientation is mapped only when frontCamera is 0: videoOrientation 3 stays 3, 2 becomes
        // 1, and any other combination gives 0.
        if (frontCamera == 0) {
            if (videoOrientation == 3) {
                currentOrientation = 3;
            } else if (videoOrientation == 2) {
                currentOrientation = 1;
            }
        }
        LogUtils.i(TAG, "imageWidth %d imageHeight %d", new Object[]{Integer.valueOf(imageWidth), Integer.valueOf(imageHeight)});
        LogUtils.i(TAG, "currentOrientation %d", new Object[]{Integer.valueOf(currentOrientation)});
        STHumanAction humanAction;
        synchronized (this.mHumanActionHandleLock) {
            humanAction = this.mSTMobileHumanActionNative.humanActionDetect(data, 3, this.mHumanActionDetectConfig, currentOrientation, imageWidth, imageHeight);
        }
        LogUtils.i(TAG, "human action detect cost time: %d", new Object[]{Long.valueOf(System.currentTimeMillis() - start)});
        // A null native result is returned as a null array, so callers have to handle null as well
        // as an empty body list.
        if (humanAction == null) {
            return null;
        }
        return humanAction.bodys;
    }

    public STMobileBodyInfo[] humanActionDetect(byte[] data, int imageWidth, int imageHeight, int frontCamera, int videoOrientation) {
        return humanActionDetect(data, imageWidth, imageHeight, frontCamera, videoOrientation, 1.0f);
    }

    /**
     * Shifts the accelerometer direction down by one and wraps below zero with XOR: direction 0
     * gives 0 ^ 3 = 3, and direction 2 gives 1.
     */
    private int getCurrentOrientation() {
        int direction = Accelerometer.getDirection();
        int i = direction - 1;
        return i < 0 ? direction ^ 3 : i;
    }
}
