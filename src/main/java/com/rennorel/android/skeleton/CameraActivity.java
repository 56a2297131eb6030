/*
 * Shows the camera in landscape and hands every preview frame to SkeletonManager.calculate.
 * SkeletonManager holds a weak reference to the transparent SurfaceView laid over the preview. The
 * camera is opened in onResume, closed in onPause and destroyed in onDestroy, where the shared
 * SkeletonManager fields are put back.
 */
package com.rennorel.android.skeleton;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Size;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.R;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import java.lang.ref.WeakReference;

/**
 * 骨骼识别预览页：相机画面上叠加当前引擎识别出的骨骼（自研引擎直接画在 SurfaceView 上）
 */
public class CameraActivity extends AppCompatActivity {
    private CameraView camera;
    private SurfaceView svSkeleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 帧数据不做旋转，按横屏处理
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_skeleton_camera);
        camera = findViewById(R.id.camera);
        svSkeleton = findViewById(R.id.sv_skeleton);
        // Putting the surface on top with a transparent format lets the camera preview show
        // wherever nothing is drawn.
        svSkeleton.setZOrderOnTop(true);
        svSkeleton.getHolder().setFormat(PixelFormat.TRANSPARENT);

        SkeletonManager.screenOrientation = 0;
        // The reference is weak, so the static field does not keep this screen's view alive.
        SkeletonManager.wSurfaceView = new WeakReference<>(svSkeleton);

        camera.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                com.otaliastudios.cameraview.size.Size size = frame.getSize();
                SkeletonManager.Data data = new SkeletonManager.Data();
                data.size = new Size(size.getWidth(), size.getHeight());
                // SkeletonManager gets the frame's own size, not the view's size, along with its
                // bytes.
                data.yuv = (byte[]) frame.getData();
                SkeletonManager.calculate(CameraActivity.this, data);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        camera.destroy();
        // Clears the reference only if it still points at this screen's view, so a newer screen
        // that set its own is left alone.
        if (SkeletonManager.wSurfaceView != null && SkeletonManager.wSurfaceView.get() == svSkeleton) {
            SkeletonManager.wSurfaceView = null;
        }
        SkeletonManager.screenOrientation = 1;
    }
}
