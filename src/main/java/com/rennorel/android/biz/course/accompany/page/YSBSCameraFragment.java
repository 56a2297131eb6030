/*
 * Shows the camera preview and passes each accepted preview frame, either rotated and mirrored or
 * only mirrored, to a registered FrameListener or else to the course service. The library calls
 * the frame processor on its own thread. Each frame is frozen there and converted on a
 * single-thread executor. When BizRecordManager is open, the fragment also reacts to event-bus
 * events. Player-state events start or stop a video snapshot and pause or resume running icon
 * animations. Icon events slide a pooled ImageView across the preview, and score events pulse a
 * rating image. The camera opens in onResume and closes in onPause, and the bus registration lasts
 * from onViewCreated to onDestroyView.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.SkeletonManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSBSCameraFragment extends BaseFragment {
    private static final String TAG = "YSBSCameraFragment";
    private static final String DEF_CAMERA_MODE = "accompany";
    public CameraView camera;
    public View rootView;

    /**
     * Set through setFrameListener. While it is non-null, it receives every processed frame and
     * the course service receives none.
     */
    public interface FrameListener {
        void onFrame(ProxyFrame proxyFrame);
    }

    private static final boolean USE_FRAME_PROCESSOR = true;
    /**
     * isFramePortrait returns this value. That method is public and not final, so a subclass can
     * switch frames from rotate-and-mirror to mirror-only.
     */
    private final boolean DEF_IS_FRAME_PORTRAIT = true;

    private FrameListener frameListener;
    private MotionModel model;

    /**
     * Filled in onCreate from the camera width and height dimension resources. onViewCreated uses
     * them to place the scaling pivot.
     */
    public float originWidthPx;
    public float originHeightPx;

    private ImageView ivGood;
    private ImageView ivMiss;
    private ImageView ivPerfect;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_accompany_camera;
    }

    public boolean isFramePortrait() {
        return DEF_IS_FRAME_PORTRAIT;
    }

    private boolean isRecording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment starts out not recording, so the first player-state event with status 2
        // can begin a snapshot.
        isRecording = false;
        // These SkeletonManager fields are static, so the values stay set after this fragment is
        // gone.
        SkeletonManager.engine = 4;
        SkeletonManager.screenOrientation = 1;

        originWidthPx = getResDimenWidth();
        originHeightPx = getResDimenHeight();
    }

    /**
     * Only logs camera callbacks; no other part of this fragment depends on them.
     */
    private class Listener extends CameraListener {

        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
        }

        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);

            LogHelper.i("Got CameraException #" + exception.getReason());
        }

        @Override
        public void onPictureTaken(@NonNull PictureResult result) {
            super.onPictureTaken(result);
            // A picture taken during video recording only logs its size and returns early.
            if (camera.isTakingVideo()) {
                LogHelper.i( "Captured while taking video. Size="
                        + result.getSize());
                return;
            }
            LogHelper.i("onPictureTaken called! Launched activity.");
        }

        @Override
        public void onVideoTaken(@NonNull VideoResult result) {
            super.onVideoTaken(result);
            AliLogManager.loge(TAG, "onVideoTaken getAbsolutePath "+result.getFile().getAbsolutePath() );
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            AliLogManager.loge(TAG, "onVideoRecordingStart");
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            AliLogManager.loge(TAG, "onVideoRecordingEnd");
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
            LogHelper.i("onOrientationChanged!" + orientation);
        }

        @Override
        public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
            super.onZoomChanged(newValue, bounds, fingers);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // The pivot sits at the right edge, halfway down. For example, with a 400x300 px size it
        // is at (400, 150), so scaling shrinks the view toward its right side.
        rootView.setPivotX(originWidthPx);
        rootView.setPivotY(originHeightPx / 2.0f);
        camera = view.findViewById(R.id.camera);
        camera.addCameraListener(new Listener());

        // Video mode, a GL surface preview and a snapshot height cap are used only when recording
        // is enabled. Otherwise the camera keeps a texture preview.
        camera.setEngine(Engine.CAMERA1);
        camera.setBizMode(getCameraMode());
        if (BizRecordManager.isOpen()) {
            camera.setMode(Mode.VIDEO);
            camera.setSnapshotMaxHeight(1086);
            camera.setPreview(Preview.GL_SURFACE);
        } else {
            camera.setPreview(Preview.TEXTURE);
        }

        model = YSBSCourseService.getInstance().currentMotion();
        ivPerfect = view.findViewById(R.id.iv_perform_perfect);
        ivGood = view.findViewById(R.id.iv_perform_good);
        ivMiss = view.findViewById(R.id.iv_perform_miss);
        // Registration comes after camera and the rating views are assigned, because the sticky
        // player-state event can be delivered during register and the handlers use them.
        EventBusManager.register(this);
        if (USE_FRAME_PROCESSOR) {
            camera.addFrameProcessor(new FrameProcessor() {
                private volatile boolean isProcessing;
                private ReentrantLock lock = new ReentrantLock();

                // The lock serializes calls into this method. freeze() makes a copy that stays
                // readable after process returns, which is needed because the executor reads it
                // later.
                @Override
                public void process(@NonNull final Frame frameN) {
                    // This size comes from the original frame and sets the dimensions used by the
                    // rotation or mirror.
                    final Size previewSize = frameN.getSize();
                    lock.lock();
                    final Frame frameClone = frameN.freeze();
                    try {
                        if (!isProcessing) {
                            // While a task is marked as running, newly arriving frames are frozen
                            // but not submitted to the executor.
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // isProcessing is volatile because this executor thread writes
                                    // it while the camera's processing thread reads it.
                                    isProcessing = true;
                                    ProxyFrame proxyFrame = new ProxyFrame();
                                    proxyFrame.mData = (byte[]) frameClone.getData();
                                    proxyFrame.mSize = frameClone.getSize();
                                    // Portrait frames get a new rotated and mirrored buffer with
                                    // width and height swapped. Landscape frames are only mirrored
                                    // in place. In both cases mSize keeps the unrotated frame
                                    // size.
                                    boolean cameraH = isFramePortrait();
                                    if (cameraH) {
                                        proxyFrame.mData = rotateYUVDegree270AndMirror(proxyFrame.getData(), previewSize.getWidth(), previewSize.getHeight());
                                    } else {
                                        proxyFrame.mData = mirror(proxyFrame.getData(), previewSize.getWidth(), previewSize.getHeight());
                                    }
                                    // A listener takes precedence. Without one, frames go to the
                                    // course service only while a course is current; otherwise
                                    // they are discarded.
                                    if (frameListener != null) {
                                        frameListener.onFrame(proxyFrame);
                                    } else {
                                        if (YSBSCourseService.getInstance().currentCourse() != null) {
                                            // 2: portrait, 1: landscape
                                            YSBSCourseService.getInstance().didUpdateImage(proxyFrame, cameraH ? 2 : 1);
                                        }
                                    }
                                    isProcessing = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    lock.unlock();
                }
            });
        }


        // Posted so it runs on the main thread after layout. Until it runs, iconQueue is empty and
        // RecordIconEvent handling logs and returns.
        camera.post(new Runnable() {
            @Override
            public void run() {
                // These ten views form the reusable icon pool, so at most ten icons can be in
                // flight at once.
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_1));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_2));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_3));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_4));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_5));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_6));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_7));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_8));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_9));
                iconQueue.add((ImageView) view.findViewById(R.id.iv_icon_10));
                ImageView ivCenter = view.findViewById(R.id.iv_center_horizontal);
                // Rotates the centre view one full turn every 10 s, restarting without end.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ivCenter, "rotation", 0, 360f);
                objectAnimator.setDuration(10 * 1000);
                objectAnimator.setInterpolator(new LinearInterpolator());
                objectAnimator.setRepeatCount(Animation.INFINITE);
                objectAnimator.setRepeatMode(Animation.RESTART);
                objectAnimator.start();
            }
        });
    }

    /**
     * A single worker thread, so frames are converted one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Builds a new w*h*3/2 buffer for an image h pixels wide and w tall. Luma columns are taken
     * right to left, each read from the bottom row up, which rotates 270 degrees clockwise and
     * mirrors. For a 4x2 luma plane the output starts src[7], src[3], src[6], src[2]. The input
     * must hold at least w*h*3/2 bytes.
     */
    private static byte[] rotateYUVDegree270AndMirror(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        for (int j = imageWidth - 1; j >= 0; j--) {
            int offset = (imageHeight - 1) * imageWidth + j * 2;
            for (int k = 0; k < imageHeight; k++) {
                yuv[count++] = data[offset - k * imageWidth - j];
            }
        }
        i = imageWidth * imageHeight;
        int uvHeight = imageHeight / 2;
        // There are half as many chroma rows. Two-byte pairs are taken from the rightmost pair
        // leftward, each column read bottom-up, and each pair keeps its byte order. j stops above
        // 0 because every step reads bytes j-1 and j.
        for (int j = imageWidth - 1; j > 0; j -= 2) {
            int offset = (uvHeight - 1) * imageWidth + j * 2;
            for (int k = 0; k < uvHeight; k++) {
                yuv[count++] = data[i + offset - k * imageWidth - j - 1];
                yuv[count++] = data[i + offset - k * imageWidth - j];
            }
        }
        return yuv;
    }

    /**
     * Applies the same luma rotation without the mirror: columns right to left, each read top to
     * bottom. A 4x2 plane therefore starts src[3], src[7], src[2], src[6]. Chroma pairs follow the
     * same column order. The result is a new buffer and the input is left unchanged.
     */
    private byte[] rotateYUV420Degree270(byte[] yuvData, int imageWidth, int imageHeight) {
        int nWidth = 0, nHeight = 0;
        int wh = 0;
        int uvHeight = 0;
        if (imageWidth != nWidth || imageHeight != nHeight) {
            nWidth = imageWidth;
            nHeight = imageHeight;
            wh = imageWidth * imageHeight;
            uvHeight = imageHeight >> 1; // uvHeight = height / 2
        }

        byte[] yuv = new byte[wh * 3 / 2];
        int k = 0;
        for (int i = imageWidth - 1; i >= 0; i--) {
            for (int j = 0; j < imageHeight; j++) {
                yuv[k++] = yuvData[imageWidth * j + i];
            }
        }

        for (int i = imageWidth - 1; i > 0; i -= 2) {
            for (int j = 0; j < uvHeight; j++) {
                yuv[k++] = yuvData[wh + (imageWidth * j) + i - 1];
                yuv[k++] = yuvData[wh + (imageWidth * j) + i];
            }
        }
        return yuv;
    }

    /**
     * 顺时针旋转270度
     *
     * @param des
     * @param src
     * @param width
     * @param height
     */
    public void YUV420spRotateNegative90(byte[] des, byte[] src, int width, int height) {
        int nWidth = 0, nHeight = 0;
        int wh = 0;
        if (width != nWidth || height != nHeight) {
            nWidth = width;
            nHeight = height;
            wh = width * height;
        }

        int k = 0;
        for (int i = 0; i < width; i++) {
            int nPos = width - 1;
            for (int j = 0; j < height; j++) {
                des[k] = src[nPos - i];
                k++;
                nPos += width;
            }
        }
        // Chroma starts at the last pair of each row (wh + width - 2), moves left two bytes per i,
        // and copies each pair in order, one row at a time.
        for (int i = 0; i < width; i += 2) {
            int nPos = wh + width - 2;
            for (int j = 0; j < height / 2; j++) {
                des[k] = src[nPos - i];
                des[k + 1] = src[nPos - i + 1];
                k += 2;
                nPos += width;
            }
        }
    }

    /**
     * Mirrors the image left to right in place and returns the same array, so the caller's frame
     * bytes are changed. Each luma row swaps opposite ends; with w = 4, that is bytes 0 and 3,
     * then 1 and 2.
     */
    private byte[] mirror(byte[] yuv_temp, int w, int h) {
        for (int i = 0; i < h; i++) {
            int begin = i * w;
            int end = (i + 1) * w - 1;
            for (int j = 0; j < w / 2; j++, begin++, end--) {
                byte s = yuv_temp[begin];
                yuv_temp[begin] = yuv_temp[end];
                yuv_temp[end] = s;
            }
        }
        //    U V
        int base = w * h;
        // Chroma rows swap whole two-byte pairs so each pair keeps its order. j steps by two up to
        // w/2, giving w/4 swaps per row. With w = 8, the pair at 0 swaps with the pair at 6, and
        // the pair at 2 with the pair at 4.
        for (int i = 0; i < h / 2; i++) {
            int begin = i * w;
            int end = (i + 1) * w - 2;
            for (int j = 0; j < w / 2; j += 2, begin += 2, end -= 2) {
                byte u = yuv_temp[begin + base];
                yuv_temp[begin + base] = yuv_temp[end + base];
                yuv_temp[end + base] = u;

                byte v = yuv_temp[begin + base + 1];
                yuv_temp[begin + base + 1] = yuv_temp[end + base + 1];
                yuv_temp[end + base + 1] = v;
            }
        }
        return yuv_temp;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result has to be granted. An empty result array also counts as granted because
        // valid starts true. The camera is opened only if it is not already open.
        boolean valid = true;
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (valid && !camera.isOpened()) {
            openCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with the close in onPause, this keeps the camera open only while the fragment
        // is resumed.
        openCamera();
    }

    private void openCamera() {
        if (camera != null) {
            camera.open();
        } else {
            AliLogManager.loge(TAG, "camera null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        camera.close();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here ends event delivery once the views that the handlers touch are torn
        // down.
        EventBusManager.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        camera.destroy();
    }

    /**
     * Shrinks the root view to half size over 300 ms around the pivot set in onViewCreated.
     * isOriginSize makes repeated calls do nothing until resizeCameraView runs, and before
     * onViewCreated camera is null, so nothing happens either.
     */
    public void scaleCameraView() {
        if (camera != null && isOriginSize) {
            AnimatorSet scaleAnimator = new AnimatorSet();
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, "scaleX", 1.0f, 0.5f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, "scaleY", 1.0f, 0.5f);
            scaleAnimator.setDuration(300).play(scaleX).with(scaleY); // 设置播放
            scaleAnimator.start();
            isOriginSize = false;
        }
    }

    /**
     * The reverse of scaleCameraView: it animates from 0.5 back to full size and runs only after a
     * shrink.
     */
    public void resizeCameraView() {
        if (camera != null && !isOriginSize) {
            AnimatorSet scaleAnimator = new AnimatorSet();
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, "scaleX", 0.5f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, "scaleY", 0.5f, 1f);
            scaleAnimator.setDuration(300).play(scaleX).with(scaleY); // 设置播放
            scaleAnimator.start();
            isOriginSize = true;
        }
    }

    /**
     * Shared by scaleCameraView and resizeCameraView so that each one runs only once per toggle.
     */
    private boolean isOriginSize = true;

    public float getResDimenWidth() {
        return getResources().getDimension(R.dimen.ysbs_camera_width);
    }

    public float getResDimenHeight() {
        return getResources().getDimension(R.dimen.ysbs_camera_height);
    }

    public String getCameraMode() {
        return DEF_CAMERA_MODE;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * A pool of idle icon views. RecordIconEvent takes one from it, and the end of that icon's
     * animation returns it.
     */
    private LinkedList<ImageView> iconQueue = new LinkedList<ImageView>();
    /**
     * Icon animations currently in flight, so player-state events can pause or resume them
     * together.
     */
    private List<ObjectAnimator> animatorList = new ArrayList<ObjectAnimator>();

    /**
     * Because this subscription is sticky, the last player state is delivered again on register;
     * recording starts only once the camera is open.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.VideoPlayerStateEvent event) {
        AliLogManager.loge(BizRecordManager.TAG, "VideoPlayerStateEvent event.status " + event.status);
        if (!BizRecordManager.isOpen()) {
            AliLogManager.loge(BizRecordManager.TAG, "VideoPlayerStateEvent BizRecordManager is not open");
            return;
        }
        // Status 2 resumes any paused icon animations and starts recording. Any other status
        // pauses them and stops recording.
        for (int i = 0; i < animatorList.size(); i++) {
            ObjectAnimator objectAnimator = animatorList.get(i);
            if (event.status == 2) {
                if (objectAnimator.isPaused()) {
                    objectAnimator.resume();
                } else {
                    AliLogManager.loge(TAG, "objectAnimator is not isPaused");
                }
            } else {
                objectAnimator.pause();
            }
        }

        if (event.status == 2) {
            startRecord();
        } else {
            stopRecord();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.RecordIconEvent event) {
        AliLogManager.loge(TAG, "RecordIconEvent");
        if (!BizRecordManager.isOpen()) {
            AliLogManager.loge(BizRecordManager.TAG, "RecordIconEvent BizRecordManager is not open");
            return;
        }
        // With no free view, the icon is dropped rather than waiting for one.
        if (iconQueue.size() == 0) {
            AliLogManager.loge(TAG, "RecordIconEvent iconQueue.size() == 0");
            return;
        }
        ImageView imageView = iconQueue.poll();
        if (imageView == null) {
            AliLogManager.loge(TAG, "RecordIconEvent imageView == null");
            return;
        }
        if (event.isDancer) {
            imageView.setImageResource(R.drawable.ysjd_icon_dancer);
        } else {
            imageView.setImageResource(R.drawable.ysjd_icon_normal);
        }
        // With no scale, the icon moves in translationX from the camera width to 12 dp over 4000
        // ms. A positive scale starts it partway along and cuts the time by the same fraction, so
        // the speed stays the same. For example, width 1000 px, endX 36 px and scale 0.25 give
        // startX 1000 - 964*0.25 = 759 and a duration of 3000 ms. At scale 1 the duration is 0,
        // and above 1 it becomes negative, which setDuration rejects with an exception.
        long duration = 4 * 1000;
        float startX = camera.getWidth();
        float endX = DisplayUtils.dp2px(BizApplication.getInstance(), 12);
        if (event.scale > 0) {
            startX = startX - (startX - endX) * event.scale;
            duration = (long) (duration * (1 - event.scale));
            AliLogManager.loge(TAG, "scale " + event.scale + " startX " + startX + " duration " + duration);
        }
        ObjectAnimator translationX = ObjectAnimator.ofFloat(imageView, "translationX", startX, endX);
        translationX.setDuration(duration);
        translationX.setInterpolator(new LinearInterpolator());
        translationX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //在onAnimationEnd时候，延迟400毫秒后再复用该view
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the animator here stops later player-state events from pausing
                        // or resuming an animation that has already finished.
                        animatorList.remove(translationX);
                        imageView.setVisibility(View.INVISIBLE);
                        iconQueue.add(imageView);
                    }
                }, 400);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationX.start();
        // Added right after start, so a following pause event reaches this animation too.
        animatorList.add(translationX);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        AliLogManager.loge(TAG, "YSJDScoreEvent");
        if (!BizRecordManager.isOpen()) {
            AliLogManager.loge(BizRecordManager.TAG, "RecordIconEvent BizRecordManager is not open");
            return;
        }
        ImageView imageView;
        // Uses the same status mapping as the data logger, which subscribes to the same event: 1
        // for perfect, 2 for good, anything else for miss.
        if (event.status == 1) {
            imageView = ivPerfect;
        } else if (event.status == 2) {
            imageView = ivGood;
        } else {
            imageView = ivMiss;
        }
        AnimatorSet scaleAnimator = new AnimatorSet();
        // Grows the chosen rating image to 1.5 times its size and back over one second, keeping it
        // visible only while the animation runs.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 1.5f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 1.5f, 1.0f);
        scaleAnimator.playTogether(scaleX, scaleY); // 设置播放
        scaleAnimator.setDuration(1 * 1000);
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleAnimator.start();
    }

    private void startRecord() {
        AliLogManager.loge(BizRecordManager.TAG, "startRecord");
        // Does nothing if a snapshot is already running or the camera is not open yet. This covers
        // a sticky start event delivered before onResume opens the camera.
        if (isRecording) {
            AliLogManager.loge(BizRecordManager.TAG, "startRecord is already recording");
            return;
        }
        if (!camera.isOpened()) {
            AliLogManager.loge(BizRecordManager.TAG, "startRecord camera not opened");
            return;
        }
        isRecording = true;
        String mCameraRecordPath = BizRecordManager.getCameraRecordPath();
        // The file is named after the current time in milliseconds and placed in the directory
        // that BizRecordManager supplies.
        File file = new File(mCameraRecordPath + File.separator + System.currentTimeMillis() + ".mp4");
        camera.takeVideoSnapshot(file);
    }

    private void stopRecord() {
        AliLogManager.loge(BizRecordManager.TAG, "stopRecord");
        // Clears the flag even when no recording was running, so the next status-2 event can start
        // a new snapshot.
        isRecording = false;
        camera.stopVideo();  // 录制视频完毕
    }
}
