/*
 * Tracks the phone's rotation from accelerometer readings and exposes it as one of four codes
 * through a static getter. start registers a listener once per instance, and that listener
 * overwrites the shared static direction. Every caller of getDirection therefore sees the last
 * reading of whichever instance is running. Until the first decisive reading, direction reads
 * DEG90.
 */
package com.rennorel.android.skeleton.sensetime;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 用重力加速度判断手机当前朝向：
 * 0 不旋转，1 顺时针 90 度，2 180 度，3 顺时针 270 度
 */
public class Accelerometer {
    public static final int DEG0 = 0;
    public static final int DEG90 = 1;
    public static final int DEG180 = 2;
    public static final int DEG270 = 3;

    /**
     * Static and volatile because it is written on the sensor callback thread and read from any
     * thread through getDirection.
     */
    private static volatile int direction = DEG90;

    private final SensorManager mSensorManager;
    private boolean mHasStarted = false;

    public Accelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        if (mHasStarted || mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        // The flag is set only after a sensor is found, so a later start on a device that had no
        // accelerometer runs the checks again.
        mHasStarted = true;
        direction = DEG90;
        mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static int getDirection() {
        return direction;
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            float x = event.values[0];
            float y = event.values[1];
            // 手机接近平放时重力在 x、y 上的分量都很小，保持上一次的朝向
            if (Math.abs(x) > 3 || Math.abs(y) > 3) {
                // The larger horizontal component picks the axis, and its sign picks the side. For
                // example, x=8, y=2 gives DEG0, while x=1, y=-7 gives DEG270.
                if (Math.abs(x) > Math.abs(y)) {
                    direction = x > 0 ? DEG0 : DEG180;
                } else {
                    direction = y > 0 ? DEG90 : DEG270;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
