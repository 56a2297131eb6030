/*
 * While state is 2, each camera frame is frozen and run on one worker thread. There the skeleton
 * is computed and posted together with the bounding box of its joints, and the standard rect is
 * posted again. For motions with dynamic lock, the user counts as in position when the body is
 * complete, fits the standard rect plus a tolerance, and is big enough. The static helpers build a
 * TransformModel from the user's and the standard torso points, which doUpdateFloaterByOrientation
 * uses to move and rescale a floater range onto the user.
 */
package com.rennorel.android.biz.course.engine;

import android.graphics.RectF;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.PoseSDK.SkeletonModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 站位锁定引擎：把用户骨骼与动作的标准站位框（maskLayer）比较。
 * 每帧发出骨骼与用户身体框（OriginalSkeletonModelEvent）、标准框（StandardRectEvent）和
 * 锁定结果（PositionEngineEvent）。坐标均为相机预览像素（maskLayer 坐标乘以 cameraScale）。
 * 未开启动态锁定的动作不看站位，每帧通知页面直接倒计时。
 */
public class MotionPositionEngine extends BaseEngine {
    private static final String TAG = "MotionPositionEngine";

    /**
     * 人太远（太小）不算站好：躯干至少为标准骨骼躯干的比例（标准点未配置时，身体框高度占标准框高度的比例）
     */
    private static final float MIN_BODY_SCALE = 0.6f;
    /**
     * 身体框可以超出标准框的容差（标准框宽度的比例）
     */
    private static final float RECT_TOLERANCE = 0.05f;

    /**
     * 用于计算变换的关键点：左右髋、头、颈
     */
    private static final int JOINT_LEFT_HIP = 6;
    private static final int JOINT_RIGHT_HIP = 9;
    private static final int JOINT_HEAD = 12;
    private static final int JOINT_NECK = 13;

    private ExecutorService executorService;
    /**
     * 0 未开始，2 处理中，3 暂停，与 MotionRuleEngine 一致；1 表示一帧正在处理
     */
    private volatile int state = 0;
    /**
     * The caller's thread writes this field and the worker task reads it when it runs.
     */
    private ProxyFrame lastFrame;

    public MotionPositionEngine(MotionModel motionModel) {
        super(motionModel);
        // The executor is created only here. After unloadAllRules sets it to null, no more frames
        // are submitted.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 标准框与用户骨骼之间的缩放和平移：用户坐标 = (标准坐标 - standardAnchor) * scale + userAnchor
     */
    public static class TransformModel {
        public float scale = 1.0f;
        public float standardAnchorX;
        public float standardAnchorY;
        public float userAnchorX;
        public float userAnchorY;

        public float transformX(float x) {
            return (x - standardAnchorX) * scale + userAnchorX;
        }

        public float transformY(float y) {
            return (y - standardAnchorY) * scale + userAnchorY;
        }
    }

    @Override
    public void startProcessing() {
        state = 2;
        // The rect is posted once right away, so the page can draw it before the first frame
        // arrives.
        postStandardRect();
    }

    @Override
    public void pauseProcessing() {
        state = 3;
    }

    @Override
    public void resumeProcessing() {
        state = 2;
    }

    public void unloadAllRules() {
        state = 0;
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
    }

    @Override
    public void updateImageSampleBuffer(ProxyFrame proxyFrame) {
        // Only state 2 accepts a frame. While one is in flight the state is 1, so extra frames are
        // dropped.
        if (state != 2 || proxyFrame == null) {
            return;
        }
        lastFrame = proxyFrame.freeze();
        final ExecutorService executor = executorService;
        if (executor != null && !executor.isShutdown()) {
            state = 1;
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            processFrame(lastFrame);
                        } finally {
                            // The state only goes back to 2 if it is still 1. A pause (3) or
                            // unload (0) that happened during the frame is kept.
                            if (state == 1) {
                                state = 2;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A rejected submission resets the state to 2, so later frames are not blocked
                // forever.
                state = 2;
            }
        }
    }

    @Override
    public void processFrame(ProxyFrame proxyFrame) {
        // 站位页可能晚于引擎启动才打开，标准框随每帧再发一次
        postStandardRect();
        // The model is null when there is no frame or no person. The skeleton event is still
        // posted, with a null model and a null rect.
        OriginalSkeletonModel model = frame2OriginalSkeletonModel(proxyFrame);

        EventBusEvents.OriginalSkeletonModelEvent skeletonEvent = new EventBusEvents.OriginalSkeletonModelEvent();
        skeletonEvent.model = model;
        SkeletonModel skeleton = model == null ? null : new SkeletonModel(model.joints, (int) model.maxWidth, (int) model.maxHeight);
        RectF userRect = getUserRect(skeleton);
        skeletonEvent.userRect = userRect;
        EventBusManager.post(skeletonEvent);

        if (motionModel == null) {
            return;
        }
        if (!motionModel.isEnableDynamicLock()) {
            // 不做动态锁定：页面收到后按 5 秒倒计时，不看站位
            EventBusEvents.PositionEngineEvent event = new EventBusEvents.PositionEngineEvent();
            event.enableDynamicLock = false;
            event.success = true;
            EventBusManager.post(event);
            return;
        }
        // The && order matters: isNearEnough reads userRect and the standard rect, and it is only
        // reached after isUserInStandardRect has confirmed that both are non-null.
        boolean success = model != null && model.isCompleteBody() && isUserInStandardRect(userRect, getStandardRect(motionModel))
                && isNearEnough(skeleton, userRect, motionModel);
        LogHelper.i(TAG, "position located " + success);
        EventBusEvents.PositionEngineEvent event = new EventBusEvents.PositionEngineEvent();
        event.enableDynamicLock = true;
        event.success = success;
        EventBusManager.post(event);
    }

    private void postStandardRect() {
        EventBusEvents.StandardRectEvent event = new EventBusEvents.StandardRectEvent();
        event.rectF = getStandardRect(motionModel);
        EventBusManager.post(event);
    }

    /**
     * 标准站位框：有 maskLayer 用 maskLayer，否则按锁定类型取参考框
     */
    public static RectF getStandardRect(MotionModel motionModel) {
        if (motionModel == null) {
            return null;
        }
        // A rect supplied by the motion is used as it is. Otherwise the CommonFactory reference
        // rect is scaled to preview pixels below.
        RectF rect = motionModel.getStandardRect();
        if (rect != null) {
            return rect;
        }
        RectF reference = CommonFactory.getPositionRect(motionModel);
        if (reference == null) {
            return null;
        }
        float scale = CommonFactory.getCameraScale();
        return new RectF(reference.left * scale, reference.top * scale, reference.right * scale, reference.bottom * scale);
    }

    /**
     * 识别到的关键点的外接矩形（1080 基准，即预览像素）
     */
    public static RectF getUserRect(SkeletonModel model) {
        if (model == null || model.joints == null) {
            return null;
        }
        // The box starts from the first legal joint. If no joint is legal the result is null, and
        // a single joint gives a zero-size rect.
        RectF rect = null;
        for (OriginalSkeletonJointModel joint : model.joints) {
            if (joint == null || joint.isIllegal()) {
                continue;
            }
            if (rect == null) {
                rect = new RectF(joint.x, joint.y, joint.x, joint.y);
            } else {
                rect.union(joint.x, joint.y);
            }
        }
        return rect;
    }

    /**
     * 身体框落在标准框内（带少量容差）
     */
    public static boolean isUserInStandardRect(RectF userRect, RectF standardRect) {
        if (userRect == null || standardRect == null || standardRect.isEmpty()) {
            return false;
        }
        // The tolerance comes from the width but applies on all four sides. For example, a
        // standard rect 400 wide with left 100 accepts a user left of 80 or more.
        float tolerance = standardRect.width() * RECT_TOLERANCE;
        return userRect.left >= standardRect.left - tolerance
                && userRect.right <= standardRect.right + tolerance
                && userRect.top >= standardRect.top - tolerance
                && userRect.bottom <= standardRect.bottom + tolerance;
    }

    /**
     * 身体不太小（人不太远）：按躯干（头到髋中点）与标准骨骼躯干之比，抬手放手不改变结果；
     * 标准骨骼点未配置时按身体框与标准框的长边之比
     */
    static boolean isNearEnough(SkeletonModel skeleton, RectF userRect, MotionModel motionModel) {
        // When a transform can be built, the torso ratio decides. For example, 360/450 = 0.8
        // passes and 240/450 = 0.53 fails.
        TransformModel transformModel = getTransformModel(skeleton, motionModel.maskLayer, motionModel.isPortraitMotion());
        if (transformModel != null) {
            return transformModel.scale >= MIN_BODY_SCALE;
        }
        RectF standardRect = getStandardRect(motionModel);
        // In the fallback, a standard rect 800 tall needs a long side of at least 480, so 500
        // passes.
        float longSide = Math.max(userRect.width(), userRect.height());
        float standardLongSide = Math.max(standardRect.width(), standardRect.height());
        return longSide >= standardLongSide * MIN_BODY_SCALE;
    }

    /**
     * 由标准骨骼（maskLayer.standardFrame6/9/12/13，即左右髋、头、颈）和用户骨骼求缩放与平移；
     * 关键点缺失或标准点未配置时返回 null
     */
    public static TransformModel getTransformModel(SkeletonModel model, MotionModel.MaskLayerModel maskLayer, boolean isPortrait) {
        // At least 14 joints are needed because the neck is index 13.
        if (model == null || maskLayer == null || model.joints == null || model.joints.size() < 14) {
            return null;
        }
        OriginalSkeletonJointModel leftHip = model.joints.get(JOINT_LEFT_HIP);
        OriginalSkeletonJointModel rightHip = model.joints.get(JOINT_RIGHT_HIP);
        OriginalSkeletonJointModel head = model.joints.get(JOINT_HEAD);
        OriginalSkeletonJointModel neck = model.joints.get(JOINT_NECK);
        if (leftHip == null || rightHip == null || head == null || neck == null
                || leftHip.isIllegal() || rightHip.isIllegal() || head.isIllegal() || neck.isIllegal()) {
            return null;
        }
        float cameraScale = CommonFactory.getCameraScale();
        // The standard points are in mask coordinates and are scaled to preview pixels so they
        // match the user's joints.
        float stdHipX = (maskLayer.standardFrame6x + maskLayer.standardFrame9x) / 2f * cameraScale;
        float stdHipY = (maskLayer.standardFrame6y + maskLayer.standardFrame9y) / 2f * cameraScale;
        float stdHeadX = maskLayer.standardFrame12x * cameraScale;
        float stdHeadY = maskLayer.standardFrame12y * cameraScale;
        float stdNeckX = maskLayer.standardFrame13x * cameraScale;
        float stdNeckY = maskLayer.standardFrame13y * cameraScale;

        // 躯干长度（头到髋中点），与方向无关，头朝左右的躺姿同样适用
        float stdLength = distance(stdHeadX, stdHeadY, stdHipX, stdHipY);
        // If the standard head and hip midpoint coincide, the length is zero, and null is returned
        // instead of dividing by zero.
        if (stdLength <= 0) {
            return null;
        }
        float userHipX = (leftHip.x + rightHip.x) / 2f;
        float userHipY = (leftHip.y + rightHip.y) / 2f;
        float userLength = distance(head.x, head.y, userHipX, userHipY);
        if (userLength <= 0) {
            return null;
        }

        TransformModel transformModel = new TransformModel();
        // For example, a user torso of 360 against a standard torso of 450 gives a scale of 0.8.
        transformModel.scale = userLength / stdLength;
        // 以颈部为锚点
        transformModel.standardAnchorX = stdNeckX;
        transformModel.standardAnchorY = stdNeckY;
        transformModel.userAnchorX = neck.x;
        transformModel.userAnchorY = neck.y;
        return transformModel;
    }

    /**
     * 按用户的实际位置和大小移动浮层（positionRange 在 maskLayer 坐标下，换算后写回同一坐标系）
     */
    public static void doUpdateFloaterByOrientation(TransformModel transformModel, MotionModel motionModel, MotionModel.FloaterModel floaterModel) {
        if (transformModel == null || floaterModel == null || floaterModel.positionRange == null) {
            return;
        }
        RangeModel range = floaterModel.positionRange;
        float cameraScale = CommonFactory.getCameraScale();
        float left = transformModel.transformX(range.originX * cameraScale);
        float top = transformModel.transformY(range.originY * cameraScale);
        float right = transformModel.transformX((range.originX + range.width) * cameraScale);
        float bottom = transformModel.transformY((range.originY + range.height) * cameraScale);
        // The range is overwritten in place, so calling this twice on the same floater applies the
        // transform twice. For example, with originX 100, width 50, cameraScale 2, standardAnchorX
        // 300, scale 0.5 and userAnchorX 400, left is 350 and right is 400, which stores originX
        // 175 and width 25. Math.min and Math.abs keep the origin at the top-left and the size
        // non-negative.
        range.originX = Math.min(left, right) / cameraScale;
        range.originY = Math.min(top, bottom) / cameraScale;
        range.width = Math.abs(right - left) / cameraScale;
        range.height = Math.abs(bottom - top) / cameraScale;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
}
