/*
 * Guides the user to stand the phone upright before a TV battle. While the page is resumed,
 * accelerometer readings are turned into a tilt angle. Once the angle stays inside the remotely
 * configured range for HOLD_MS, complete() tells the service that the phone is placed. A delayed
 * runnable shows a manual done button after a configured number of seconds. An HTTP failure event
 * resets the state so that the user can retry. The isCompleted flag, shared by the sensor path,
 * the button and the failure handler, stops further sensor work and repeated completion.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.content.Context;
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
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.UIHandler;
import com.growingio.android.sdk.autoburry.VdsAgent;

import org.greenrobot.eventbus.Subscribe;

/**
 * 电视斗舞摆放手机：把手机立在身前，倾角在远程配置的范围内保持 2 秒即准备完成（通知电视已准备，进入跳舞页）；
 * 过了远程配置的时长后可以直接点“摆好了”。返回回到房间。
 */
public class YSXJPutPatternActivity extends BaseActivity implements SensorEventListener {
    private static final String TAG = "YSXJPutPatternActivity";
    /**
     * Time in milliseconds that the angle must stay in range without a break.
     */
    private static final long HOLD_MS = 2000;

    private TextView tvAngle;
    private TextView tvTips;
    private TextView tvDone;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * minAngle and maxAngle are in degrees and are read once in initView from RobustParser.
     */
    private float minAngle;
    private float maxAngle;
    /**
     * Time when the angle entered the range, or 0 while it is out of range and no hold is being
     * timed.
     */
    private long levelSince;
    /**
     * Set by complete() and cleared only by the HTTP failure event.
     */
    private boolean isCompleted;

    /**
     * Posted once after the skip delay and again after a failure; it does nothing once completion
     * has started.
     */
    private final Runnable showDone = new Runnable() {
        @Override
        public void run() {
            if (tvDone != null && !isCompleted) {
                tvDone.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_put_pattern;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvAngle = findViewById(R.id.tv_ysxj_put_pattern_angle);
        tvTips = findViewById(R.id.tv_ysxj_put_pattern_tips);
        tvDone = findViewById(R.id.tv_ysxj_put_pattern_done);
        minAngle = RobustParser.getInstance().getJustDanceMinPutAngle();
        maxAngle = RobustParser.getInstance().getJustDanceMaxPutAngle();
        tvTips.setText(getString(R.string.ysxj_put_pattern_tips, Math.round(minAngle), Math.round(maxAngle)));
        tvDone.setVisibility(View.GONE);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                complete();
            }
        });
        findViewById(R.id.iv_ysxj_put_pattern_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                YSXJCourseService.getInstance().exitPuttingPhone();
            }
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // The skip duration is in seconds; a value of 5 becomes a delay of 5000 ms. Multiplying by
        // a long keeps large values from overflowing int.
        UIHandler.postDelayed(RobustParser.getInstance().getPutPatternSkipDuration() * 1000L, showDone);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Readings arrive only between onResume and onPause. With no accelerometer, only the
        // manual button can complete.
        if (sensorManager != null && accelerometer != null) {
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
        // A zero magnitude would divide by zero below, so the reading is dropped.
        if (g == 0 || isCompleted) {
            return;
        }
        // 手机平放时重力全在 z 轴（0°），竖直立起时 z 分量为 0（90°）
        double angle = Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(z) / g)));
        tvAngle.setText(getString(R.string.ysxj_put_pattern_angle, (int) Math.round(angle)));
        // Both ends of the range are inclusive.
        if (angle >= minAngle && angle <= maxAngle) {
            long now = System.currentTimeMillis();
            // The first in-range reading only starts the timer. Completion needs a later reading
            // at least HOLD_MS after it, so it lands on the first sensor update after the 2
            // seconds pass.
            if (levelSince == 0) {
                levelSince = now;
                tvTips.setText(R.string.ysxj_put_pattern_hold);
            } else if (now - levelSince >= HOLD_MS) {
                complete();
            }
        } else {
            // Any out-of-range reading restarts the hold and puts back the range tip.
            levelSince = 0;
            tvTips.setText(getString(R.string.ysxj_put_pattern_tips, Math.round(minAngle), Math.round(maxAngle)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 摆放完成：通知电视已准备，成功后进入跳舞页（本页由页面切换关闭）
     */
    private void complete() {
        // Guards against the sensor and the button both calling complete().
        if (isCompleted) {
            return;
        }
        isCompleted = true;
        // The button is hidden while the request is pending, so it cannot be tapped again.
        tvDone.setVisibility(View.GONE);
        YSXJCourseService.getInstance().puttingPatternAdjustingCompleted();
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSXJHttpException event) {
        // 准备请求失败：可以再试一次
        isCompleted = false;
        // The hold timer is reset so that a retry needs a fresh 2-second hold.
        levelSince = 0;
        // Posting showDone sends the view change through UIHandler, whatever thread delivered the
        // event.
        UIHandler.post(showDone);
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSXJFinishPageEvent event) {
        if (TAG.equals(event.className)) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key does the same as the back icon: it asks the service to leave phone
            // placement.
            YSXJCourseService.getInstance().exitPuttingPhone();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending showDone is removed so that it cannot run after the page is gone.
        UIHandler.removeCallbacks(showDone);
        EventBusManager.unregister(this);
    }
}
