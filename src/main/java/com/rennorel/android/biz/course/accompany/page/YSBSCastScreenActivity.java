/*
 * This page drives the screen-mirroring SDK and reacts to its results. initData registers a
 * listener and binds the SDK, and each result is posted to the UI thread, where it updates the
 * device list and status or moves on. Picking a device, retrying the search, or choosing phone
 * audio all lead to next or abort. Both leave through the same isLeaving gate, which stops
 * browsing and ends the page exactly once. Clearing the listener in onDestroy ends the link with
 * the SDK.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.adapter.YSBSCastScreenDeviceListAdapter;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.castscreen.CastScreenDevice;
import com.rennorel.android.core.castscreen.CastScreenListener;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 投屏：搜索同一网络里的电视，点一台开始镜像，镜像成功后进入摆放手机；
 * 镜像失败显示原因。不投屏时可“在手机上播放声音”直接训练。返回放弃本次课程。
 */
public class YSBSCastScreenActivity extends YSBSBaseActivity {
    private static final String TAG = YSBSCastScreenActivity.class.getSimpleName();

    private RecyclerView rvDevices;
    private TextView tvStatus;
    private TextView tvRetry;
    private YSBSCastScreenDeviceListAdapter adapter;
    /**
     * The adapter gets this same list instance, so browse results are copied into it rather than
     * replacing the reference.
     */
    private final List<CastScreenDevice> deviceList = new ArrayList<>();
    /**
     * This is set by the first of next or abort and blocks any later exit, such as a mirror
     * success arriving after back was pressed.
     */
    private boolean isLeaving;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Mode 2 gives portrait, and any other mode gives landscape. The request is made before
        // super.onCreate runs, so it is already in place while the base classes set up the page.
        setRequestedOrientation(YSBSCourseService.getInstance().getFragmentPageMode() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysbs_cast_screen;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        rvDevices = findViewById(R.id.rv_cast_screen_device_list);
        tvStatus = findViewById(R.id.tv_cast_screen_status);
        tvRetry = findViewById(R.id.tv_cast_screen_retry);
        TextView tvCourseName = findViewById(R.id.tv_cast_screen_course_name);
        tvCourseName.setText(YSBSCourseService.getInstance().currentCourseName());

        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        adapter = new YSBSCastScreenDeviceListAdapter(this, deviceList);
        rvDevices.setAdapter(adapter);

        findViewById(R.id.iv_cast_screen_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                abort();
            }
        });
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Retry goes back to the searching text and starts browsing again. The SDK binding
                // from initData is reused.
                browse();
            }
        });
        findViewById(R.id.tv_cast_screen_voice_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // 不投屏：视频的声音在手机上播放，不再推送到电视
                YSBSCourseService.getInstance().setVoicePhonePlay(true);
                next();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        // The listener is attached before init, so results from the bind-then-browse sequence are
        // not missed.
        LeboManager.getInstance().setCastScreenListener(castScreenListener);
        // 绑定 SDK，绑定成功后开始搜索设备
        LeboManager.getInstance().init(getApplicationContext(), true, true);
        showSearching();
    }

    private void browse() {
        showSearching();
        LeboManager.getInstance().startBrowse();
    }

    private void showSearching() {
        tvStatus.setText(R.string.ysbs_cast_screen_searching);
        tvRetry.setVisibility(View.GONE);
    }

    /**
     * Every callback hops onto the UI handler before touching views or deviceList, and drops the
     * result once the page is finishing.
     */
    private final CastScreenListener castScreenListener = new CastScreenListener() {
        @Override
        public void onBrowseSuccess(final List<CastScreenDevice> list) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    // Each successful browse replaces the whole list, so devices that have gone
                    // away disappear.
                    deviceList.clear();
                    deviceList.addAll(list);
                    adapter.notifyDataSetChanged();
                    tvStatus.setText(R.string.ysbs_cast_screen_pick);
                    tvRetry.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onBrowseFail() {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    tvStatus.setText(R.string.ysbs_cast_screen_not_found);
                    tvRetry.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onMirrorSuccess() {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    AliLogManager.loge(TAG, "onMirrorSuccess " + LeboManager.getInstance().getLastDeviceName());
                    // Mirroring on records the mirror flag in the cache and keeps the video audio
                    // off the phone before entering the putting step.
                    BizCache.getInstance().setLeboMirror(true);
                    YSBSCourseService.getInstance().setVoicePhonePlay(false);
                    next();
                }
            });
        }

        @Override
        public void onMirrorFail(final String msg) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    AliLogManager.loge(TAG, "onMirrorFail " + msg);
                    adapter.reset();
                    // The status line shows the SDK message as given, even if it is empty. The
                    // toast falls back to a generic failure text when the message is empty.
                    tvStatus.setText(msg);
                    ToastManager.show(YSBSCastScreenActivity.this, TextUtils.isEmpty(msg) ? getString(R.string.ysbs_cast_screen_fail) : msg);
                }
            });
        }
    };

    /**
     * 进入摆放手机（设置关闭摆放时直接进入课程）
     */
    private void next() {
        if (isLeaving) return;
        isLeaving = true;
        // Browsing is stopped whichever way the page is left, so the SDK does not keep searching
        // after the page is gone.
        LeboManager.getInstance().stopBrowse();
        YSBSCourseService.getInstance().enterPuttingPatternScene();
        finish();
    }

    /**
     * 还没开始训练，放弃时不出报告
     */
    private void abort() {
        if (isLeaving) return;
        isLeaving = true;
        LeboManager.getInstance().stopBrowse();
        // The exit entrance passed here is the default-pattern one, the same one the putting page
        // uses for its exit alert.
        YSBSCourseService.getInstance().exitCourse(YSBSExitCourseAlert.ENTRANCE_FROM_DEFAULT_PATTERN);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and treated as abort, so the system never just pops this page
            // without ending the course.
            abort();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Results already posted are filtered by isFinishing. Clearing the listener stops new ones
        // from reaching this page.
        LeboManager.getInstance().setCastScreenListener(null);
    }
}
