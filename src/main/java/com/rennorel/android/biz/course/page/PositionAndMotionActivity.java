/*
 * Hosts the camera and the position and motion pages for the current CourseService motion.
 * initView adds a CameraView frame processor. Each frame is frozen and handed to a single-thread
 * executor, which mirrors it (and also rotates it when portrait) and passes it to
 * CourseService.didUpdateImage. A volatile flag drops frames while one is in flight. initData
 * picks the first page from the intent action. GoToMotionPageEvent swaps in the motion page, and
 * MotionWillUnload triggers release(), which releases the current fragment once and finishes. The
 * camera opens in onResume and closes in onPause; onDestroy unregisters from the bus, destroys the
 * camera and stops the executor.
 */
package com.rennorel.android.biz.course.page;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.page.motion.MotionFragment;
import com.rennorel.android.biz.course.page.motion.YSWKMotionFragment;
import com.rennorel.android.biz.course.page.position.PositionFragment;
import com.rennorel.android.biz.course.page.position.YSTCPositionFragment;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.SkeletonManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 站位锁定与动作训练页（action "position" 或 "motion"）。前置摄像头的每一帧（竖屏动作旋转 270 度并镜像，
 * 横屏动作只镜像）交给 CourseService；先显示站位页，锁定后（GoToMotionPageEvent）换成动作页。
 * 右上角更多（或返回键）暂停训练并打开更多菜单；动作卸载时本页关闭。
 */
public class PositionAndMotionActivity extends BaseActivity {
    private static final String TAG = "PositionAndMotionActivity";

    public static final String ACTION_POSITION = "position";
    public static final String ACTION_MOTION = "motion";

    private CameraView camera;
    private BaseFragment currentFragment;
    private ExecutorService frameExecutor;
    /**
     * Set on the frame processor thread before submitting and cleared in the worker's finally, so
     * it is volatile. While it is true, new frames are dropped rather than queued, so at most one
     * frame waits or runs.
     */
    private volatile boolean isProcessingFrame;
    private boolean isPortrait;
    /**
     * Makes release() run only once, and stops a late GoToMotionPageEvent from replacing the page
     * after it.
     */
    private boolean isReleased;

    @Override
    public int getRootLayout() {
        return R.layout.activity_position_and_motion;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate. isPortrait is read again by the frame
        // worker to choose rotate-and-mirror or mirror only.
        isPortrait = CourseService.getInstance().isCurrentMotionPortrait();
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        hideStatusBarMode();
        // Paired with unregister in onDestroy; the @Subscribe handlers below only fire while
        // registered.
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        // A single worker thread processes frames in order, one at a time, away from the camera
        // callback.
        frameExecutor = Executors.newSingleThreadExecutor();
        // 骨骼识别：竖屏帧已转正，宽高互换
        SkeletonManager.engine = SkeletonManager.ENGINE_TYPE_SENSETIME;
        // 1 for portrait and 0 otherwise. It must agree with the per-frame choice in
        // onCameraFrame, where portrait frames are rotated.
        SkeletonManager.screenOrientation = isPortrait ? 1 : 0;

        camera = findViewById(R.id.camera);
        camera.setEngine(Engine.CAMERA1);
        camera.setPreview(Preview.TEXTURE);
        // Every preview frame goes through onCameraFrame, which drops it if another is still being
        // processed.
        camera.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                onCameraFrame(frame);
            }
        });

        findViewById(R.id.iv_position_motion_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the click to the GrowingIO agent before handling it.
                VdsAgent.onClick(this, v);
                showMore();
            }
        });
    }

    @Override
    public void initData() {
        // Any other action, including none, opens the position page first.
        if (ACTION_MOTION.equals(getIntent().getAction())) {
            showMotionPage();
        } else {
            showPositionPage();
        }
    }

    private void showPositionPage() {
        LogHelper.i(TAG, "showPositionPage");
        showFragment(CourseService.getInstance().isTC() ? new YSTCPositionFragment() : new PositionFragment());
    }

    private void showMotionPage() {
        LogHelper.i(TAG, "showMotionPage");
        // Only a PositionFragment instance is released before the swap. Any other current page is
        // left to the release() of this class.
        if (currentFragment instanceof PositionFragment) {
            currentFragment.release();
        }
        showFragment(CourseService.getInstance().isWuKong() ? YSWKMotionFragment.newInstance() : MotionFragment.newInstance());
    }

    private void showFragment(BaseFragment fragment) {
        // currentFragment is set before the transaction runs, so release() and the instanceof
        // checks see the new page even if the commit has not executed yet.
        currentFragment = fragment;
        // commitAllowingStateLoss lets an event that arrives after state was saved still swap
        // pages without throwing. The cost is that the swap may not survive a state restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_position_motion_container, fragment)
                .commitAllowingStateLoss();
    }

    private void onCameraFrame(Frame frame) {
        // After onDestroy, frameExecutor is null, so frames that arrive late end here.
        if (isProcessingFrame || frameExecutor == null || frameExecutor.isShutdown()) {
            return;
        }
        // freeze() copies the frame, so the camera can reuse its buffer while the worker reads
        // this copy.
        final Frame frozen = frame.freeze();
        // Set before execute, so a frame arriving during submission is already dropped.
        isProcessingFrame = true;
        try {
            frameExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] data = frozen.getData();
                        com.otaliastudios.cameraview.size.Size size = frozen.getSize();
                        // The finally below still clears the flag on this early return.
                        if (data == null || size == null) {
                            return;
                        }
                        ProxyFrame proxyFrame = new ProxyFrame();
                        // mSize keeps the camera's width and height, even when the portrait bytes
                        // are laid out height x width.
                        proxyFrame.mSize = size;
                        proxyFrame.mData = isPortrait
                                ? rotate270AndMirror(data, size.getWidth(), size.getHeight())
                                : mirror(data, size.getWidth(), size.getHeight());
                        // Frames are discarded when no course is loaded.
                        if (CourseService.getInstance().currentCourse() != null) {
                            // 2 竖屏，1 横屏
                            CourseService.getInstance().didUpdateImage(proxyFrame, isPortrait ? 2 : 1);
                        }
                    } finally {
                        // Cleared in finally, so an exception during processing still lets the
                        // next frame through.
                        isProcessingFrame = false;
                    }
                }
            });
        } catch (Exception e) {
            // execute throws if the executor shut down after the check above. Clearing the flag
            // here keeps every later frame from being dropped forever.
            isProcessingFrame = false;
        }
    }

    /**
     * NV21 逆时针旋转 90 度（即顺时针 270 度）后左右镜像：输出 height x width
     */
    static byte[] rotate270AndMirror(byte[] src, int width, int height) {
        // For a 4x2 frame, output index 0 takes src[7] (the bottom-right pixel) and output index 1
        // takes src[3] (the top-right pixel).
        int frameSize = width * height;
        // A buffer shorter than the Y plane is returned unchanged and unrotated.
        if (src.length < frameSize) {
            return src;
        }
        // Has the same length as the input. Bytes not written below stay zero, which covers the
        // whole chroma area when the input lacks a full chroma plane.
        byte[] des = new byte[src.length];
        // Y：输出第 j 行第 i 列 = 输入第 (height-1-i) 行第 (width-1-j) 列
        for (int j = 0; j < width; j++) {
            for (int i = 0; i < height; i++) {
                des[j * height + i] = src[(height - 1 - i) * width + (width - 1 - j)];
            }
        }
        // Chroma is handled only when the buffer holds the full interleaved plane of frameSize/2
        // bytes; for 640x480 that means at least 460800 bytes.
        if (src.length >= frameSize * 3 / 2) {
            // The chroma plane holds width/2 by height/2 interleaved pairs. Integer division skips
            // a last odd row or column.
            int cw = width / 2;
            int ch = height / 2;
            for (int j = 0; j < cw; j++) {
                for (int i = 0; i < ch; i++) {
                    // Each two-byte pair moves as a unit, using the Y mapping at half resolution,
                    // so the two bytes of a pair keep their order.
                    int s = frameSize + ((ch - 1 - i) * cw + (cw - 1 - j)) * 2;
                    // Output chroma rows are ch pairs wide, matching the rotated height x width
                    // layout of Y.
                    int d = frameSize + (j * ch + i) * 2;
                    des[d] = src[s];
                    des[d + 1] = src[s + 1];
                }
            }
        }
        return des;
    }

    /**
     * NV21 左右镜像
     */
    static byte[] mirror(byte[] src, int width, int height) {
        // Same length checks as rotate270AndMirror; the output keeps width x height.
        int frameSize = width * height;
        if (src.length < frameSize) {
            return src;
        }
        byte[] des = new byte[src.length];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Reverses each Y row: for width 4, des[row] takes src[row + 3] and des[row + 3]
                // takes src[row].
                des[row + x] = src[row + width - 1 - x];
            }
        }
        if (src.length >= frameSize * 3 / 2) {
            int cw = width / 2;
            for (int y = 0; y < height / 2; y++) {
                // Each chroma row is width bytes long, holding cw pairs, and height/2 such rows
                // follow the Y plane.
                int row = frameSize + y * width;
                for (int x = 0; x < cw; x++) {
                    // Pairs are reversed as units, not byte by byte, so the two bytes of each pair
                    // stay in order.
                    des[row + x * 2] = src[row + (cw - 1 - x) * 2];
                    des[row + x * 2 + 1] = src[row + (cw - 1 - x) * 2 + 1];
                }
            }
        }
        return des;
    }

    private void showMore() {
        // Returns early on a fast double click, so a repeated tap or back press does not pause
        // twice.
        if (DisplayUtils.isFastDoubleClick()) {
            return;
        }
        // pauseMotion gets this activity and the callbacks for the menu's next, continue and exit
        // choices.
        CourseService.getInstance().pauseMotion(this, new MoreDialog.MoreListener() {
            @Override
            public void onNext() {
                // Marks the current motion status false before enterNextMotion moves the course
                // on.
                CourseService.getInstance().markMotionStatus(false);
                CourseService.getInstance().enterNextMotion();
            }

            @Override
            public void onContinue() {
                CourseService.getInstance().resumeMotion();
            }

            @Override
            public void onExit() {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the same pause menu instead of closing the page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMore();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.GoToMotionPageEvent event) {
        // After release() the activity is finishing, so a late request to show the motion page is
        // ignored.
        if (!isReleased) {
            showMotionPage();
        }
    }

    /**
     * 动作卸载（进入下一个动作或课程结束）时关闭本页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.MotionWillUnload event) {
        // 新手教程的动作页在进入下一个动作前已自行 release
        if (currentFragment instanceof YSWKMotionFragment) {
            // Clearing the field keeps release() below from calling that fragment's release() a
            // second time.
            currentFragment = null;
        }
        release();
    }

    @Override
    public void release() {
        if (isReleased) {
            return;
        }
        isReleased = true;
        // The field is cleared before the fragment's release(), so anything re-entering sees no
        // current page.
        Fragment fragment = currentFragment;
        currentFragment = null;
        // Only a fragment still attached is released.
        if (fragment instanceof BaseFragment && fragment.isAdded()) {
            ((BaseFragment) fragment).release();
        }
        // Avoids a second finish() when the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera != null) {
            // The camera is open only while the activity is resumed, so no frames arrive between
            // onPause and the next onResume.
            camera.open();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
        if (camera != null) {
            camera.destroy();
        }
        if (frameExecutor != null) {
            // shutdownNow interrupts a running frame and drops a queued one. The null field makes
            // onCameraFrame return early for any frame still arriving.
            frameExecutor.shutdownNow();
            frameExecutor = null;
        }
    }
}
