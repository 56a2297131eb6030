/*
 * Draws a pose skeleton over course video from an OriginalSkeletonModel handed to update. Joint
 * coordinates are multiplied by a scale that onDraw derives from the view width over the camera
 * preview height, which turns model units into view pixels. Each frame draws the limb segments
 * with a shadowed near-white stroke, then a torso quadrilateral filled in the caller's body color
 * and outlined in dark gray, then dots on selected joints and a head bitmap centred on joint 12.
 * Callers must set a head drawable id and a non-empty body color first, because onDraw returns
 * early without them.
 */
package com.rennorel.android.biz.course.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

/**
 * 服务于课程视频播放的人体骨骼视图
 */

public class SkeletonViewV4 extends View {
    private static final String TAG = SkeletonViewV4.class.getSimpleName();
    /**
     * Set once at construction by resize2BestViewIn916 as a 9:16 box; onDraw sizes everything from
     * getWidth() instead.
     */
    private int width;
    private int height;
    /**
     * Model-to-pixel multiplier, recomputed at the start of every onDraw; drawLine and ontriangle
     * read it, so their output depends on the last onDraw.
     */
    private float scale;
    private Paint paint;
    /**
     * bitmapHead is the head currently drawn; bitmapHeadOrigin keeps the decoded resource so each
     * resize starts from the original pixels rather than from an already scaled copy.
     */
    private Bitmap bitmapHead;
    private Bitmap bitmapHeadOrigin;
    /**
     * When true, the first head decode is halved and all joint dot radii are halved.
     */
    private boolean isScaleHead;
    private boolean isReExpand;

    /**
     * Half the base width, in model units before scaling, of each triangle drawn by ontriangle.
     */
    private static final int CIRCLE_RADIUS = 32;
    private static final int TEXT_SIZE = 50;
    /**
     * scaleHead divides body height by this and multiplies by HEAD_SIZE, so a body height equal to
     * it gives a HEAD_SIZE-pixel head.
     */
    private static final int MAGIC_NUMBER = 560;
    private static final int HEAD_SIZE = 180;
    private OriginalSkeletonModel model;
    private String bodyColor;
    /**
     * A value of 0 means no head: scaleBitmapHead then leaves bitmapHead null and onDraw draws
     * nothing.
     */
    private int bitmapHeadId;
    private boolean isAccompany;

    private int textY = TEXT_SIZE;

    public SkeletonViewV4(Context context) {
        super(context);
        init();
    }

    public SkeletonViewV4(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public SkeletonViewV4(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this, so the single shared paint exists before any draw; each draw
     * step then sets the color, style and width it needs on that paint.
     */
    private void init() {
        initPaint();
        resize2BestViewIn916();
    }

    /**
     * Portrait: width is the screen width and height = width*16/9, so 1080 gives 1920. Landscape:
     * height is the screen height and width = height*16/9, so 1080 also gives 1920. Integer
     * division truncates, and orientation is read from the application resources only once.
     */
    private void resize2BestViewIn916() {
        if (BizApplication.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.i(TAG, "resize2BestViewIn916 ORIENTATION_PORTRAIT");
            width = ScreenUtils.getScreenWidth(BizApplication.getInstance());
            height = width * 16 / 9;
        } else {
            height = ScreenUtils.getScreenHeight(BizApplication.getInstance());
            width = height * 16 / 9;
        }
    }

    /**
     * Takes a drawable resource id; decoding happens lazily on the next draw, and once either
     * bitmap is cached a new id is not decoded.
     */
    public void setBitmapHead(int bitmap) {
        this.bitmapHeadId = bitmap;
    }

    public void setScaleHead(boolean isCenter) {
        this.isScaleHead = isCenter;
    }

    public void setReExpand(boolean reExpand) {
        this.isReExpand = reExpand;
    }


    /**
     * Runs on every onDraw but decodes only once. The result is always square, HEAD_SIZE*scale
     * pixels a side: a 360x360 source gets factors 0.5 and becomes 180x180, or 90x90 when
     * isScaleHead is set.
     */
    public void scaleBitmapHead() {
        if (bitmapHead != null) {
            //已经缩放成功
            return;
        }
        if (bitmapHeadId == 0) {
            return;
        }
        bitmapHead = BitmapFactory.decodeResource(getResources(), bitmapHeadId);
        //图片等比例缩放
        float scale = (isScaleHead ? 0.5f : 1.0f);
        int headW = bitmapHead.getWidth();
        int headH = bitmapHead.getHeight();
        int newW = (int) (HEAD_SIZE * scale);
        int newH = newW;
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newW / headW);
        float scaleHeight = ((float) newH / headH);
        matrix.postScale(scaleWidth, scaleHeight);
        bitmapHead = Bitmap.createBitmap(bitmapHead, 0, 0, headW, headH, matrix, true);
    }


    /**
     * Resizes the head to follow body size. The side is (bodyHeight/560)*180, truncated, so 280
     * gives 90 px and 840 gives 270 px. Heights of zero or below keep the current head. Any
     * exception, such as a null decode result, is printed and leaves the previous bitmapHead in
     * place.
     */
    private void scaleHead(float bodyHeight) {
        LogHelper.i(TAG, "bodyHeight " + bodyHeight);
        if (bodyHeight <= 0) {
            return;
        }

        try {
            // Decoded once and reused on every frame.
            if (bitmapHeadOrigin == null) {
                bitmapHeadOrigin = BitmapFactory.decodeResource(getResources(), bitmapHeadId);
            }

            int headW = bitmapHeadOrigin.getWidth();
            int headH = bitmapHeadOrigin.getHeight();
            if (headW <= 0 || headH <= 0) {
                return;
            }

            int newW = (int) ((bodyHeight / MAGIC_NUMBER) * HEAD_SIZE);
            int newH = newW;

            float scaleWidth = ((float) newW / headW);
            float scaleHeight = ((float) newH / headH);

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmapHead = Bitmap.createBitmap(bitmapHeadOrigin, 0, 0, headW, headH, matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBodyColor(String color) {
        this.bodyColor = color;
    }

    public void update(OriginalSkeletonModel model) {
        this.model = model;
        textY = TEXT_SIZE;
        invalidate();
    }

    public void setAccompany(boolean isAccompany) {
        this.isAccompany = isAccompany;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, a view width of 1080 and a preview height of 720 give a scale of 1.5.
        float vHeight = getWidth();
        if (isAccompany) {
            scale = (float) vHeight / CommonFactory.CAMERA_PREVIEW_SIZE.getHeight();
        } else {
            scale = (float) vHeight / CommonFactory.CAMERA_PREVIEW_SIZE.getHeight();
        }

        LogHelper.i(TAG, "width:" + vHeight + " scale:" + scale);
        // This must run before the bitmapHead null check below, because on the first frame it is
        // what creates the head.
        scaleBitmapHead();

        if (model == null) return;
        if (model.isIllegal())
            return;
        if (bitmapHead == null)
            return;
        if (TextUtils.isEmpty(bodyColor)) {
            return;
        }
        // Segments 0-1, 3-4, 6-7, 7-8, 9-10 and 10-11 are drawn before the torso so it covers
        // their inner ends; 1-2 and 4-5 come after it.
        drawLine(canvas, paint, model.joints.get(0), model.joints.get(1));
        drawLine(canvas, paint, model.joints.get(3), model.joints.get(4));

        drawLine(canvas, paint, model.joints.get(6), model.joints.get(7));
        drawLine(canvas, paint, model.joints.get(7), model.joints.get(8));

        drawLine(canvas, paint, model.joints.get(9), model.joints.get(10));
        drawLine(canvas, paint, model.joints.get(10), model.joints.get(11));


        // drawLine leaves a black shadow layer on the shared paint; clearing it keeps the torso
        // fill unshadowed.
        paint.clearShadowLayer();
        // The torso is drawn only when joints 0, 3, 6 and 9 are all legal. Corners are pushed 50
        // model units outward: A up-left of joint 0, B up-right of 3, C down-right of 9, D
        // down-left of 6. Joint 0 at (100,200) gives A (50,150), which becomes (75,225) at scale
        // 1.5.
        if (!model.joints.get(0).isIllegal() && !model.joints.get(3).isIllegal() && !model.joints.get(6).isIllegal()
                && !model.joints.get(9).isIllegal()) {

            PointF pointA = new PointF();
            PointF pointB = new PointF();
            PointF pointC = new PointF();
            PointF pointD = new PointF();
            int padding = 50;
            if (!model.joints.get(0).isIllegal()) {
                pointA.x = model.joints.get(0).x - padding;
                pointA.y = model.joints.get(0).y - padding;
            }
            if (!model.joints.get(3).isIllegal()) {
                pointB.x = model.joints.get(3).x + padding;
                pointB.y = model.joints.get(3).y - padding;
            }
            if (!model.joints.get(9).isIllegal()) {
                pointC.x = model.joints.get(9).x + padding;
                pointC.y = model.joints.get(9).y + padding;
            }
            if (!model.joints.get(6).isIllegal()) {
                pointD.x = model.joints.get(6).x - padding;
                pointD.y = model.joints.get(6).y + padding;
            }
            Path path = new Path();
            path.moveTo(pointA.x * scale, pointA.y * scale);
            path.lineTo(pointB.x * scale, pointB.y * scale);
            path.lineTo(pointC.x * scale, pointC.y * scale);
            path.lineTo(pointD.x * scale, pointD.y * scale);
            path.lineTo(pointA.x * scale, pointA.y * scale);
            path.close();
            // Rounds the path corners with radius 10; the effect stays set on the paint for the
            // drawing that follows.
            PathEffect effects = new CornerPathEffect(10);
            paint.setPathEffect(effects);

            // An unparseable color makes parseColor throw; the return then skips the torso, the
            // remaining arm segments, the joint dots and the head, while the limbs drawn above
            // stay.
            try {
                paint.setColor(Color.parseColor(bodyColor));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(30);

            canvas.drawPath(path, paint);
            // The same outline is stroked 6 px wide in dark gray over the fill, giving the torso a
            // border.
            Path path2 = new Path();
            path2.moveTo(pointA.x * scale, pointA.y * scale);
            path2.lineTo(pointB.x * scale, pointB.y * scale);
            path2.lineTo(pointC.x * scale, pointC.y * scale);
            path2.lineTo(pointD.x * scale, pointD.y * scale);
            path2.lineTo(pointA.x * scale, pointA.y * scale);
            path2.close();

            paint.setColor(Color.parseColor("#222222"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            canvas.drawPath(path2, paint);
        }

        // The outline left the paint in STROKE style; FILL is restored so the circles below are
        // solid.
        paint.setStyle(Paint.Style.FILL);
        drawLine(canvas, paint, model.joints.get(1), model.joints.get(2));
        drawLine(canvas, paint, model.joints.get(4), model.joints.get(5));
        // drawLine set the shadow again; it is cleared so the dots and head have no shadow.
        paint.clearShadowLayer();

        // Joints that are null, have type -1, or sit at (0,0) are treated as missing and get no
        // dot or head.
        for (OriginalSkeletonJointModel joint : model.joints) {
            if (joint == null)
                continue;
            if (joint.type == -1)
                continue;
            if (joint.x == 0 && joint.y == 0)
                continue;

            //画所有点
            paint.setAlpha(0xff);
            // Types 2, 5, 8 and 11 get dark dots of radius 14, and types 1, 4, 7 and 10 get white
            // dots of radius 8, both halved when isScaleHead is set. Radii are in pixels and not
            // multiplied by scale, and other types get no dot.
            if (joint.type == 2 || joint.type == 5 || joint.type == 8 || joint.type == 11) {
                paint.setColor(Color.parseColor("#222222"));
                if (isScaleHead) {
                    canvas.drawCircle(joint.x * scale, joint.y * scale, 7, paint);
                } else {
                    canvas.drawCircle(joint.x * scale, joint.y * scale, 14, paint);
                }
            }
            if (joint.type == 1 || joint.type == 7 || joint.type == 4 || joint.type == 10) {
                paint.setColor(Color.WHITE);
                if (isScaleHead) {
                    canvas.drawCircle(joint.x * scale, joint.y * scale, 4, paint);
                } else {
                    canvas.drawCircle(joint.x * scale, joint.y * scale, 8, paint);
                }
            }
            //绘制图片
            if (joint.type == 12) {
                // The bitmap is square, so its width gives both offsets. Joint 12 at (400,100)
                // with scale 1.5 and a 180 px head gives left 510 and top 60.
                int headWidth = bitmapHead.getWidth();
                float left = model.joints.get(12).x * scale - headWidth / 2F;
                float top = model.joints.get(12).y * scale - headWidth / 2F;
                LogHelper.i("hx", "r " + headWidth + " left " + left + " top " + top);
                paint.setFilterBitmap(true);

                // Resizes the head from the body height on every frame that reaches the head
                // joint.
                scaleHead(model.getBodyHeight());
                canvas.drawBitmap(bitmapHead, left, top, paint);
            }
        }
    }


    /**
     * Draws two white triangles at alpha 78 of 255. The first has its base across startPos and its
     * apex at endPos; the second has its base across endPos and its apex at startPos. Each base is
     * 2*CIRCLE_RADIUS*scale long. Illegal endpoints draw nothing.
     */
    private void ontriangle(Canvas canvas, Paint paint, OriginalSkeletonJointModel startPos, OriginalSkeletonJointModel endPos) {

        if (startPos.isIllegal() || endPos.isIllegal())
            return;
        paint.setColor(Color.WHITE);
        paint.setAlpha(78);

        double offsetAngle;
        offsetAngle = getRotationBetweenLines(endPos.x * scale, endPos.y * scale, startPos.x * scale, startPos.y * scale);

        double angle;
        angle = offsetAngle / 180 * Math.PI;

        float x;
        float y;
        // getRotationBetweenLines measures clockwise from straight up, but cos and sin measure
        // from the x axis, so this point lies perpendicular to the segment. With start (0,0) and
        // end (0,100), the rotation is 0 and the base runs from (32,0) to (-32,0).
        x = startPos.x * scale + (float) Math.cos(angle) * CIRCLE_RADIUS * scale;
        y = startPos.y * scale + (float) Math.sin(angle) * CIRCLE_RADIUS * scale;

        double angleNew;
        angleNew = (offsetAngle + 180) / 180 * Math.PI;
        float x1;
        float y1;
        x1 = startPos.x * scale + (float) Math.cos(angleNew) * CIRCLE_RADIUS * scale;
        y1 = startPos.y * scale + (float) Math.sin(angleNew) * CIRCLE_RADIUS * scale;

        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x1, y1);
        path.lineTo(endPos.x * scale, endPos.y * scale);
        canvas.drawPath(path, paint);

        double offsetAngle2;
        offsetAngle2 = getRotationBetweenLines(startPos.x * scale, startPos.y * scale, endPos.x * scale, endPos.y * scale);

        double angle2;
        angle2 = offsetAngle2 / 180 * Math.PI;
        float xEnd;
        float yEnd;
        xEnd = endPos.x * scale + (float) Math.cos(angle2) * CIRCLE_RADIUS * scale;
        yEnd = endPos.y * scale + (float) Math.sin(angle2) * CIRCLE_RADIUS * scale;


        double angle3;
        angle3 = (offsetAngle2 + 180) / 180 * Math.PI;

        float x1End;
        float y1End;
        x1End = endPos.x * scale + (float) Math.cos(angle3) * CIRCLE_RADIUS * scale;
        y1End = endPos.y * scale + (float) Math.sin(angle3) * CIRCLE_RADIUS * scale;
        path.reset();
        path.moveTo(xEnd, yEnd);
        path.lineTo(x1End, y1End);
        path.lineTo(startPos.x * scale, startPos.y * scale);
        canvas.drawPath(path, paint);
    }

    //获取从中心点指向目标点的方向角度（0~360，以正上方为0度，顺时针增加）
    public double getRotationBetweenLines(float centerX, float centerY, float xInView, float yInView) {

        double rotation = 0.0;

        // atan2 of the absolute deltas gives the angle from horizontal, 0 to 90 degrees, and the
        // branches below map it onto the full circle by quadrant. With center (0,0), the point
        // (10,-10) gives 45 and (10,10) gives 135. Coincident points fall through and return 0.
        double k1 = Math.atan2(Math.abs(yInView - centerY), Math.abs(xInView - centerX));
        double rotation360 = k1 * 180 / Math.PI;

        if (xInView > centerX && yInView < centerY) { // 第一象限
            rotation = 90 - rotation360;
        } else if (xInView > centerX && yInView > centerY) { // 第四象限
            rotation = 90 + rotation360;
        } else if (xInView < centerX && yInView > centerY) { // 第三象限
            rotation = 270 - rotation360;
        } else if (xInView < centerX && yInView < centerY) { // 第二象限
            rotation = 270 + rotation360;
        } else if (xInView == centerX && yInView < centerY) {
            rotation = 0.0;
        } else if (xInView == centerX && yInView > centerY) {
            rotation = 180.0;
        } else if (yInView == centerY && xInView > centerX) {
            rotation = 90;
        } else if (yInView == centerY && xInView < centerX) {
            rotation = 270;
        }
        return rotation;
    }


    //骨骼连线画笔及定点画笔
    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(18);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

    }

    /**
     * The last scale set by onDraw; 0 before the first draw.
     */
    public float getScale() {
        return scale;
    }

    //两点之间连线
    private void drawLine(Canvas canvas, Paint paint, OriginalSkeletonJointModel startPos, OriginalSkeletonJointModel endPos) {
        if (canvas == null)
            return;
        if (paint == null)
            return;
        if (startPos == null)
            return;
        if (endPos == null)
            return;

        if (startPos.x == 0 && startPos.y == 0)
            return;
        if (endPos.x == 0 && endPos.y == 0)
            return;

        paint.setShadowLayer(5, 0, 0, Color.BLACK);
        paint.setColor(Color.parseColor("#FEF7F7"));
        paint.setStrokeWidth(18);
        canvas.drawLine(
                startPos.x * scale, startPos.y * scale,
                endPos.x * scale, endPos.y * scale,
                paint);
    }
}
