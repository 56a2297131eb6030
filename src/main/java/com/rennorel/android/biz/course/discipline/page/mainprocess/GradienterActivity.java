/*
 * Locks the screen to the current motion's orientation, then reads the accelerometer only between
 * onResume and onPause and turns each reading into a tilt angle from the upright axis. When the
 * tilt stays at or below 10 degrees for 2 continuous seconds, or the done button is tapped,
 * complete() closes the page and then reports to CourseService that placement is finished. Back
 * instead aborts the session through CourseService. The shared isCompleted flag makes sure only
 * one of these exits ever runs, and only once.
 */
package com.rennorel.android.biz.course.discipline.page.mainprocess;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 手机摆放（水平仪）：把手机竖直立好（竖屏动作竖放，横屏动作横放），前后、左右倾斜都在 10 度以内
 * 并保持 2 秒即完成；也可以点“摆好了”直接完成。返回则放弃本次训练。
 */
public class GradienterActivity extends BaseActivity implements SensorEventListener {
    private static final String TAG = "GradienterActivity";
    private static final float MAX_TILT_DEGREE = 10f;
    private static final long HOLD_MS = 2000;

    private TextView tvAngle;
    private TextView tvTips;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean isPortrait;
    private long levelSince;
    private boolean isCompleted;

    @Override
    public int getRootLayout() {
        return R.layout.activity_gradienter;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // isPortrait is fixed before super.onCreate and is used three times: for the requested
        // orientation here, for the tips text, and for the axis that onSensorChanged measures.
        isPortrait = CourseService.getInstance().isCurrentMotionPortrait();
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        GIOManager.track("client_maincourse_gradienter_sw");
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        tvAngle = findViewById(R.id.tv_gradienter_angle);
        tvTips = findViewById(R.id.tv_gradienter_tips);
        tvTips.setText(isPortrait ? R.string.gradienter_tips_portrait : R.string.gradienter_tips_landscape);
        findViewById(R.id.tv_gradienter_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                complete();
            }
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // On a device with no sensor service or no accelerometer, no readings ever arrive, so only
        // the done button or back can end the page.
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null && accelerometer != null) {
            // Readings, and with them the hold timer, are only delivered while the page is in the
            // foreground; onPause removes the listener again.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // g is the length of the acceleration vector. A zero vector would make the division below
        // undefined, so that reading is skipped.
        double g = Math.sqrt(x * x + y * y + z * z);
        if (g == 0) {
            return;
        }
        // 竖放时重力沿 y 轴，横放时沿 x 轴；与该轴的夹角即倾斜角
        float axis = isPortrait ? Math.abs(y) : Math.abs(x);
        // Math.min clamps the ratio to 1 so rounding can't push acos outside its domain and return
        // NaN. For example, in portrait with y=9.66 and z=1.7, g is about 9.81, the ratio is 0.985
        // and the tilt is 10 degrees, which still counts as level. Because abs is taken, the phone
        // held upside down also reads as level.
        double tilt = Math.toDegrees(Math.acos(Math.min(1.0, axis / g)));
        tvAngle.setText(getString(R.string.gradienter_angle, (int) Math.round(tilt)));
        if (tilt <= MAX_TILT_DEGREE) {
            long now = System.currentTimeMillis();
            // A levelSince of 0 means "not level yet". The first level reading starts the timer,
            // and completion fires on the first later reading that is at least HOLD_MS after it.
            if (levelSince == 0) {
                levelSince = now;
                tvTips.setText(R.string.gradienter_tips_hold);
            } else if (now - levelSince >= HOLD_MS) {
                complete();
            }
        } else {
            // Any reading over the limit resets the timer, so the 2 seconds must be held without a
            // break.
            levelSince = 0;
            tvTips.setText(isPortrait ? R.string.gradienter_tips_portrait : R.string.gradienter_tips_landscape);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void complete() {
        // Sensor readings keep arriving after the hold is met, and the button can be tapped as
        // well, so without this guard completion would be reported more than once.
        if (isCompleted) {
            return;
        }
        isCompleted = true;
        finish();
        // 等本页关闭后再进入下一个场景
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                CourseService.getInstance().puttingPatternAdjustingCompleted();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Setting isCompleted before aborting stops a sensor reading that arrives late from also
        // calling complete(). Once the page is completed, back falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isCompleted) {
            isCompleted = true;
            // 还没开始训练，放弃时不出报告
            CourseService.getInstance().puttingPatternAbort(true);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
