/*
 * The page reads the accelerometer while it is resumed and turns each reading into a tilt angle
 * against the horizontal. The angle must stay inside a range read from the remote config for two
 * seconds. A skip button appears after a remotely configured delay. Either path ends in complete,
 * which tells the course service that putting is done and closes the page, guarded so it runs
 * once. release and the back key take the exit path instead.
 */
package com.rennorel.android.biz.course.accompany.page;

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
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 摆放手机：把手机立在身前，倾角（手机平面与水平面的夹角）在远程配置的范围内保持 2 秒即进入课程；
 * 过了远程配置的时长后可以跳过。返回放弃本次课程（不出报告）。
 */
public class YSBSPutPatternActivity extends YSBSBaseActivity implements SensorEventListener {
    /**
     * This is the time in milliseconds the angle must stay in range without a break.
     */
    private static final long HOLD_MS = 2000;

    private TextView tvAngle;
    private TextView tvTips;
    private TextView tvSkip;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float minAngle;
    private float maxAngle;
    /**
     * A value of 0 means the phone is not currently in range. Otherwise it holds the wall-clock
     * time of the first in-range reading of the current run.
     */
    private long levelSince;
    /**
     * This is set once the page has completed or been released. It stops a second complete call
     * and keeps the skip button hidden.
     */
    private boolean isCompleted;

    /**
     * The check on isCompleted stops the skip button from appearing on a page that is already
     * done.
     */
    private final Runnable showSkip = new Runnable() {
        @Override
        public void run() {
            if (tvSkip != null && !isCompleted) {
                tvSkip.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Mode 2 gives portrait, and any other mode gives landscape. The request is made before
        // the base onCreate runs.
        setRequestedOrientation(YSBSCourseService.getInstance().getFragmentPageMode() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysbs_put_pattern;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvAngle = findViewById(R.id.tv_put_pattern_angle);
        tvTips = findViewById(R.id.tv_put_pattern_tips);
        tvSkip = findViewById(R.id.tv_put_pattern_skip);
        minAngle = RobustParser.getInstance().getJustDanceMinPutAngle();
        maxAngle = RobustParser.getInstance().getJustDanceMaxPutAngle();
        tvTips.setText(getString(R.string.ysbs_put_pattern_tips, Math.round(minAngle), Math.round(maxAngle)));
        tvSkip.setVisibility(View.GONE);
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                complete();
            }
        });
        findViewById(R.id.iv_put_pattern_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                YSBSExitCourseAlert.show(YSBSPutPatternActivity.this, YSBSExitCourseAlert.ENTRANCE_FROM_DEFAULT_PATTERN);
            }
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // The configured delay is in seconds. For example 10 gives 10000 ms before the skip button
        // shows.
        UIHandler.postDelayed(RobustParser.getInstance().getPutPatternSkipDuration() * 1000L, showSkip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null && accelerometer != null) {
            // Readings arrive only while the page is resumed. Without an accelerometer only the
            // skip button can complete the step.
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
        double g = Math.sqrt(x * x + y * y + z * z);
        // A zero-length reading would divide by zero, so it is skipped.
        if (g == 0) {
            return;
        }
        // 手机平放时重力全在 z 轴（0°），竖直立起时 z 分量为 0（90°）
        double angle = Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(z) / g)));
        tvAngle.setText(getString(R.string.ysbs_put_pattern_angle, (int) Math.round(angle)));
        if (angle >= minAngle && angle <= maxAngle) {
            long now = System.currentTimeMillis();
            // The first in-range reading only starts the clock. Completion is checked on later
            // readings, so it happens on the first reading at least 2000 ms after the run began.
            if (levelSince == 0) {
                levelSince = now;
                tvTips.setText(R.string.ysbs_put_pattern_hold);
            } else if (now - levelSince >= HOLD_MS) {
                complete();
            }
        } else {
            // Any out-of-range reading restarts the two-second wait from scratch.
            levelSince = 0;
            tvTips.setText(getString(R.string.ysbs_put_pattern_tips, Math.round(minAngle), Math.round(maxAngle)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void complete() {
        // Both the sensor and the skip button call complete, and the sensor can fire again before
        // finish takes effect. This guard lets only the first call go through.
        if (isCompleted) {
            return;
        }
        isCompleted = true;
        YSBSCourseService.getInstance().puttingPatternComplete(this);
        finish();
    }

    @Override
    public void release() {
        super.release();
        // Marking the page completed keeps a pending skip post and late sensor readings from
        // acting after release.
        isCompleted = true;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks for confirmation through the exit alert rather than leaving directly.
            YSBSExitCourseAlert.show(this, YSBSExitCourseAlert.ENTRANCE_FROM_DEFAULT_PATTERN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending skip runnable is removed, so it does not run after the page is destroyed.
        UIHandler.removeCallbacks(showSkip);
    }
}
