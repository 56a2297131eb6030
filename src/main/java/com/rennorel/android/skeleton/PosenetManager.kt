/*
 * Turns camera preview frames into a 14-joint skeleton and stores it in originalSkeletonModel for
 * other code to read. The skeleton comes either from SkeletonEngine, run on a 368x368 RGB copy of
 * the frame, or from SenseTimeManager's body key points. The SkeletonEngine path (processImage)
 * also paints joints and bones onto surfaceView's surface, so initSurfaceHolder must run after
 * surfaceView is set or nothing is drawn. Every path swaps preview width and height when
 * screenOrientation is 1. The SenseTime paths reorder key points into this class's joint order
 * and, with several bodies, keep the one nearest the horizontal centre. A failed or empty
 * detection leaves the previous originalSkeletonModel in place.
 */
package com.rennorel.android.skeleton

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager

import com.rennorel.android.skeleton.sensetime.SenseTimeManager
import com.sensetime.stmobile.model.STMobileBodyInfo

import kotlin.math.abs

class PosenetManager(context: Context) {
    /**
     * processImage logs under this tag; the SenseTime paths log under their own literal tags.
     */
    private val TAG = "PosenetActivity"
    /**
     * Key points must score strictly above this to be drawn; processImage gives each detected
     * joint 0.6, so those pass.
     */
    private val minConfidence = 0.5
    private val circleRadius = 8.0f
    /**
     * Shared between frames: draw changes its stroke width and alpha mid-frame, so setPaint
     * restores it at the start of every frame.
     */
    private var paint = Paint()

    /**
     * Latest skeleton, replaced only when a frame yields a usable body; every model built here
     * holds 14 joints in getBodyPart's order, with list position equal to joint index.
     */
    var originalSkeletonModel: OriginalSkeletonModel? = null
    var previewSize: Size? = null
    private var surfaceHolder : SurfaceHolder? = null
    var surfaceView : SurfaceView? = null
    /**
     * When 1, every path passes the preview's width and height swapped; null makes the SenseTime
     * paths skip detection.
     */
    var screenOrientation: Int? = 1
    var context : Context = context
    /**
     * Display width in pixels, cached lazily by the SkeletonManager.Data overload; while it is 0,
     * getUserDistanceAwayCenter counts no joints.
     */
    var mScreenWidth: Int = 0

    /**
     * setColor(Color.WHITE) also resets alpha to 255, undoing the 30% alpha that draw set for
     * bones on the previous frame.
     */
    private fun setPaint() {
        paint.color = Color.WHITE
        paint.textSize = 80.0f
        paint.strokeWidth = 18.0f
        paint.style = Paint.Style.FILL
    }

    /**
     * Until this runs with surfaceView assigned, surfaceHolder stays null and processImage skips
     * drawing.
     */
    fun initSurfaceHolder() {
       if (surfaceView != null) {
           surfaceHolder = surfaceView!!.holder
       }
    }

    /**
     * Expects a canvas from surfaceHolder.lockCanvas and posts it itself at the end, so the caller
     * must not unlock it. It clears to transparent first so the previous skeleton disappears. It
     * indexes keyPoints 0..13 directly, so person needs at least 14 points.
     */
    private fun draw(canvas: Canvas, person: Person) {
        setPaint()
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        for (curKeyPoint in person.keyPoints) {
            if (curKeyPoint.score > minConfidence) {
                val position = curKeyPoint.position
                canvas.drawCircle(position.x, position.y, circleRadius * 2, paint)
            }
        }
        // Bones are thinner than the joint dots and use alpha 76 (255 * 0.3 truncated).
        paint.strokeWidth = 12.0f
        paint.alpha = (255.toDouble() * 0.3).toInt()
        // 头颈
        drawLine(canvas, paint, person.keyPoints[12], person.keyPoints[13])

        // 肩、髋连到脖颈
        drawLine(canvas, paint, person.keyPoints[0], person.keyPoints[13])
        drawLine(canvas, paint, person.keyPoints[3], person.keyPoints[13])
        drawLine(canvas, paint, person.keyPoints[6], person.keyPoints[13])
        drawLine(canvas, paint, person.keyPoints[9], person.keyPoints[13])

        // 胳膊
        // left
        drawLine(canvas, paint, person.keyPoints[0], person.keyPoints[1])
        drawLine(canvas, paint, person.keyPoints[1], person.keyPoints[2])

        // right
        drawLine(canvas, paint, person.keyPoints[3], person.keyPoints[4])
        drawLine(canvas, paint, person.keyPoints[4], person.keyPoints[5])

        // 腿
        // left
        drawLine(canvas, paint, person.keyPoints[6], person.keyPoints[7])
        drawLine(canvas, paint, person.keyPoints[7], person.keyPoints[8])
        // right
        drawLine(canvas, paint, person.keyPoints[9], person.keyPoints[10])
        drawLine(canvas, paint, person.keyPoints[10], person.keyPoints[11])

        // Posting here hands the frame to the surface; without it the surface stays locked and the
        // frame is never shown.
        surfaceHolder!!.unlockCanvasAndPost(canvas)
    }

    /**
     * A bone is skipped unless both ends are above minConfidence, so an undetected joint never
     * gets a line.
     */
    private fun drawLine(canvas: Canvas, paint: Paint, keyPoint1: KeyPoint, keyPoint2: KeyPoint) {
        if (keyPoint1.score <= minConfidence || keyPoint2.score <= minConfidence) {
            return
        }
        canvas.drawLine(keyPoint1.position.x, keyPoint1.position.y, keyPoint2.position.x, keyPoint2.position.y, paint)
    }

    /**
     * Same order as the joint types stored in originalSkeletonModel: 0–2 left arm, 3–5 right arm,
     * 6–8 left leg, 9–11 right leg, 12 head, 13 neck. Any other index, negatives included, returns
     * NOSE.
     */
    private fun getBodyPart(i: Int): BodyPart {
        if (i == 0) {
            return BodyPart.LEFT_SHOULDER
        }
        else if (i == 1) {
            return BodyPart.LEFT_ELBOW
        }
        else if (i == 2) {
            return BodyPart.LEFT_WRIST
        }
        else if (i == 3) {
            return BodyPart.RIGHT_SHOULDER
        }
        else if (i == 4) {
            return BodyPart.RIGHT_ELBOW
        }
        else if (i == 5) {
            return BodyPart.RIGHT_WRIST
        }
        else if (i == 6) {
            return BodyPart.LEFT_HIP
        }
        else if (i == 7) {
            return BodyPart.LEFT_KNEE
        }
        else if (i == 8) {
            return BodyPart.LEFT_ANKLE
        }
        else if (i == 9) {
            return BodyPart.RIGHT_HIP
        }
        else if (i == 10) {
            return BodyPart.RIGHT_KNEE
        }
        else if (i == 11) {
            return BodyPart.RIGHT_ANKLE
        }
        else if (i == 12) {
            return BodyPart.HEAD
        }
        else if (i == 13) {
            return BodyPart.NECK
        }
        else {
            return BodyPart.NOSE
        }
    }

    /**
     * A zero in either size ends the call before any work. previewSize must already be set, since
     * it supplies the stored model's maxWidth and maxHeight.
     */
    fun processImage(previewWidth: Int, previewHeight: Int, yuv: ByteArray) {
        Log.i(TAG, "processImage")

        if (previewWidth == 0 || previewHeight == 0) {
            return
        }
        var now = System.currentTimeMillis()

        val rgb: Bitmap
        // In orientation 1 the two sizes are passed swapped, e.g. a 1280x720 preview is passed as
        // 720, 1280.
        if (screenOrientation != null && screenOrientation == 1) {
            rgb = SkeletonEngine.getInstance().yuv2rgb(yuv, previewHeight, previewWidth)
        }
        else {
            rgb = SkeletonEngine.getInstance().yuv2rgb(yuv, previewWidth, previewHeight)
        }
        Log.i(TAG, "yuv2rgb done cost:${System.currentTimeMillis()-now}")
        now = System.currentTimeMillis()
        // The engine input is a fixed 368x368 square whatever the aspect ratio; the full-size
        // bitmap is recycled at once because only the scaled copy is used.
        val scaleBitmap = Bitmap.createScaledBitmap(rgb, 368, 368, true)
        rgb.recycle()
        Log.i(TAG, "createScaledBitmap done cost:${System.currentTimeMillis()-now}")
        now = System.currentTimeMillis()
        // run2 gets the same swapped sizes as yuv2rgb, alongside the square bitmap.
        val human = if (screenOrientation != null && screenOrientation == 1) {
            SkeletonEngine.getInstance().run2(context, previewHeight, previewWidth, scaleBitmap)
        }
        else {
            SkeletonEngine.getInstance().run2(context, previewWidth, previewHeight, scaleBitmap)
        }

        scaleBitmap.recycle()
        Log.i(TAG, "SkeletonEngine run cost:${System.currentTimeMillis()-now}")
        Log.i(TAG, "previewSize!!.width.toFloat():${previewSize!!.width.toFloat()}")
        if (human != null) {
            // A new model and Person are built for each frame with a detected human; maxWidth and
            // maxHeight come from previewSize, not from the swapped sizes.
            originalSkeletonModel = OriginalSkeletonModel()
            val person = Person()

            originalSkeletonModel!!.maxWidth = previewSize!!.width.toFloat()
            originalSkeletonModel!!.maxHeight = previewSize!!.height.toFloat()

            originalSkeletonModel!!.joints = ArrayList<OriginalSkeletonJointModel>()

            // Key points start as default KeyPoint objects; only joints flagged in parts_flag get
            // score 0.6, a position and a body part, which lets them through draw's minConfidence
            // check.
            val keyPointList = Array(14) {
                KeyPoint()
            }
            for (i in 0..13) {
                val skeletonJointModel = OriginalSkeletonJointModel()
                // Unflagged joints are still added as default OriginalSkeletonJointModel entries,
                // keeping the list at 14 entries.
                if (human.parts_flag[i]) {
                    skeletonJointModel.x = human.parts[i][0]
                    skeletonJointModel.y = human.parts[i][1]
                    skeletonJointModel.type = i
                    Log.i(TAG, "x:${skeletonJointModel.x} y:${skeletonJointModel.y} type:${i}")

                    keyPointList[i].score = 0.6f
                    keyPointList[i].position.x = human.parts[i][0]
                    keyPointList[i].position.y = human.parts[i][1]
                    keyPointList[i].bodyPart = getBodyPart(i)
                }
                originalSkeletonModel!!.joints.add(skeletonJointModel)
            }

            person.keyPoints = keyPointList.toList()

            // Drawing is best effort: errors from lockCanvas or draw are printed, and the model
            // built above stays stored.
            try {
                if (surfaceHolder != null) {
                    val canvas: Canvas = surfaceHolder!!.lockCanvas()
                    draw(canvas, person)
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }


        }
        else {
            Log.i(TAG, "human null")
        }
    }

    /**
     * Detects with SenseTime and keeps only the first body returned; it draws nothing and uses the
     * previewSize parameter, not the field. yuv may be null and is passed on as is.
     */
    fun processImageBySenseTime(yuv: ByteArray?, previewSize: Size, headOrientation: Int) {
        val now = System.currentTimeMillis()

        val skeletonWidth: Int
        val skeletonHeight: Int
        if (screenOrientation != null && screenOrientation == 1) {
            skeletonWidth = previewSize.height
            skeletonHeight = previewSize.width
        }
        else {
            skeletonWidth = previewSize.width
            skeletonHeight = previewSize.height
        }

        Log.i("WRskeleton", "previewSize width : $skeletonWidth height : $skeletonHeight")

        // With screenOrientation null no detection runs and bodyInfoArray is null, which falls
        // into the empty-result branch.
        val bodyInfoArray = screenOrientation?.let {
            SenseTimeManager.getInstance().humanActionDetect(yuv, skeletonWidth, skeletonHeight,
                    it, headOrientation)
        }
        Log.i("skeleton", "sensetime humanActionDetect cost:${System.currentTimeMillis()-now}")
        if (bodyInfoArray == null || bodyInfoArray.size == 0) {
            Log.i("skeleton", "sensetime bodyInfoArray is null || sensetime bodyInfoArray.isEmpty()")
        }
        else {
            Log.i("skeleton", "bodyInfoArray.size ${bodyInfoArray.size}")
            val info = bodyInfoArray[0]
            val bodyKeyPoints = Array<PointF?>(info.keyPoints.size) {
                PointF(info.keyPoints[it].x, info.keyPoints[it].y)
            }

            val keyPointScores = info.keyPointsScore
            // The mapping below reads indices up to 13, so exactly 14 points with one score each
            // are required; otherwise the stored model is left unchanged.
            if (bodyKeyPoints.size != 14 || bodyKeyPoints.size != keyPointScores.size) {
                Log.i("skeleton", "rotatedBodyKeyPoints visibles size error")
            }
            else {
                originalSkeletonModel = OriginalSkeletonModel()

                originalSkeletonModel!!.maxWidth = skeletonWidth.toFloat()
                originalSkeletonModel!!.maxHeight = skeletonHeight.toFloat()

                originalSkeletonModel!!.joints = ArrayList<OriginalSkeletonJointModel>()

                for (i in 0..13) {
                    val skeletonJointModel = OriginalSkeletonJointModel()
                    // Joint types follow the RennoRel order; the SenseTime index differs, e.g. type
                    // 0 reads SenseTime point 2.
                    val index = findSenseTimeBodyPartByRennoRel(i)
                    // This threshold is 0.4, lower than draw's 0.5; joints at or below it stay
                    // default but are still added.
                    if (keyPointScores[index] > 0.4f) {
                        skeletonJointModel.type = i
                        skeletonJointModel.x = bodyKeyPoints[index]!!.x
                        skeletonJointModel.y = bodyKeyPoints[index]!!.y
                    }
                    originalSkeletonModel!!.joints.add(skeletonJointModel)
                }
            }
        }
    }

    /**
     * Same detection as the overload above, but sizes, frame and bodyCount come from data, and
     * when bodyCount is above 1 getBestMatchBody picks the most centred body.
     */
    fun processImageBySenseTime(data: SkeletonManager.Data) {
        val now = System.currentTimeMillis()
        val previewSize = data.size
        val yuv = data.yuv
        val headOrientation = data.headOrientation
        val bodyCount = data.bodyCount

        val skeletonWidth: Int
        val skeletonHeight: Int
        if (screenOrientation != null && screenOrientation == 1) {
            skeletonWidth = previewSize.height
            skeletonHeight = previewSize.width
        }
        else {
            skeletonWidth = previewSize.width
            skeletonHeight = previewSize.height
        }

        // Screen width is read once and cached; it only serves as an on/off gate in
        // getUserDistanceAwayCenter.
        if (mScreenWidth <= 0) {
            mScreenWidth = getScreenWidth()
        }

        val bodyInfoArray = screenOrientation?.let {
            SenseTimeManager.getInstance().humanActionDetect(yuv, skeletonWidth, skeletonHeight,
                    it, headOrientation, bodyCount.toFloat())
        }
        Log.i("skeleton", "sensetime humanActionDetect cost:${System.currentTimeMillis()-now}")
        if (bodyInfoArray == null || bodyInfoArray.size == 0) {
            Log.i("skeleton", "sensetime bodyInfoArray is null || sensetime bodyInfoArray.isEmpty()")
        }
        else {
            Log.i("skeleton", "bodyInfoArray.size ${bodyInfoArray.size}")
            Log.i("PosenetManager", "bodyInfoArray.size ${bodyInfoArray.size}")
            getBestMatchBody(bodyInfoArray, skeletonWidth, skeletonHeight, bodyCount.toFloat())
        }
    }

    // With several bodies, keeps the one whose joints lie closest to the horizontal centre of the detection image
    private fun getBestMatchBody(stMobileBodyInfoArray: Array<STMobileBodyInfo>, width: Int,
                                 height: Int, bodyCount: Float) {
        // bodyCount is the requested count, not bodyInfoArray.size; at 1 or below only the first
        // body is considered, even if more came back.
        if (bodyCount > 1) {
            var bestModel: OriginalSkeletonModel?  = null
            var userDistanceCenterX: Float = -1f

            // Example: centre distances 40, -1 and 25 for three bodies keep the third; the -1 body
            // is never chosen.
            for (index in stMobileBodyInfoArray.indices) {
                val skeletonModel = buildOriginalSkeletonModel(stMobileBodyInfoArray[index],
                        width, height)
                if (skeletonModel != null) {
                    val tempUserDistanceCenterX = getUserDistanceAwayCenter(skeletonModel)
                    Log.i("PosenetManager", "getBestMatchBody  tempUserDistanceCenterX : $tempUserDistanceCenterX")

                    // Ties go to the later body because of <=. A body with no usable joints
                    // scores -1 and is skipped.
                    if (tempUserDistanceCenterX >= 0
                            && (userDistanceCenterX == -1f||tempUserDistanceCenterX <= userDistanceCenterX)) {
                        bestModel = skeletonModel
                        userDistanceCenterX = tempUserDistanceCenterX
                    }
                }
            }
            // If every body fails to build or scores -1, the previous model is kept.
            if (bestModel != null) {
                originalSkeletonModel = bestModel
            }
        }
        else {
            val skeletonModel = buildOriginalSkeletonModel(stMobileBodyInfoArray[0], width, height)
            if (skeletonModel != null) {
                originalSkeletonModel = skeletonModel
            }
        }
    }

    /**
     * Builds a candidate without touching originalSkeletonModel, so several bodies can be
     * compared; returns null unless there are exactly 14 points and 14 scores. Joints use the same
     * 0.4 threshold and reordering as the first processImageBySenseTime.
     */
    private fun buildOriginalSkeletonModel(body: STMobileBodyInfo, width: Int, height: Int): OriginalSkeletonModel? {
        val bodyKeyPoints = Array<PointF?>(body.keyPoints.size) {
            PointF(body.keyPoints[it].x, body.keyPoints[it].y)
        }

        val keyPointScores = body.keyPointsScore
        if (bodyKeyPoints.size != 14 || bodyKeyPoints.size != keyPointScores.size) {
            Log.i("skeleton", "rotatedBodyKeyPoints visibles size error")
            return null
        } else {

            val tempOriginalSkeletonModel = OriginalSkeletonModel()

            tempOriginalSkeletonModel!!.maxWidth = width.toFloat()
            tempOriginalSkeletonModel!!.maxHeight = height.toFloat()

            tempOriginalSkeletonModel!!.joints = ArrayList<OriginalSkeletonJointModel>()

            for (i in 0..13) {
                val skeletonJointModel = OriginalSkeletonJointModel()
                val index = findSenseTimeBodyPartByRennoRel(i)
                if (keyPointScores[index] > 0.4f) {
                    skeletonJointModel.type = i
                    skeletonJointModel.x = bodyKeyPoints[index]!!.x
                    skeletonJointModel.y = bodyKeyPoints[index]!!.y
                }
                tempOriginalSkeletonModel!!.joints.add(skeletonJointModel)
            }
            return tempOriginalSkeletonModel

        }
    }

    /**
     * Reads the default display's width in pixels through WindowManager; called only while
     * mScreenWidth is not yet positive.
     */
    private fun getScreenWidth(): Int {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).
                defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * Returns the absolute mean of the signed horizontal offsets of counted joints from maxWidth /
     * 2. For example, maxWidth 720 with joints at x=300 and x=320 gives offsets 60 and 40, sum
     * 100, result 50.
     */
    fun getUserDistanceAwayCenter(originModel: OriginalSkeletonModel) : Float {
        var wholeDistance = 0f
        var count = 0
        for (modelJoint in originModel.joints) {
            // Null entries and joints flagged isIllegal add nothing to the sum or the count.
            if (modelJoint == null || modelJoint.isIllegal) {
                continue
            }
            if (mScreenWidth > 0) {
                // Signed offsets are summed before abs, so joints on both sides of centre cancel:
                // joints at x=100 and x=620 in a 720-wide frame give 260 + -260 = 0, average 0.
                count++
                wholeDistance += (originModel.maxWidth / 2f) - modelJoint.x
            }
        }
        Log.i("PosenetManager", "============getUserDistanceAwayCenter " +
                " count : $count wholeDistance : $wholeDistance" + "================")
        // With no counted joints the result is -1, which marks the body as unusable.
        return if (count != 0) {
            abs(wholeDistance) / count
        }
        else -1f
    }

    // Maps a RennoRel joint type to the SenseTime key point index
    private fun findSenseTimeBodyPartByRennoRel(type: Int): Int {
        // Example: type 12 (head) reads SenseTime point 0 and type 13 (neck) reads point 1.
        // Left-side types 0–2 and 6–8 read even indices, right-side types 3–5 and 9–11 read odd
        // ones.
        when (type) {
            0 -> return 2
            1 -> return 4
            2 -> return 6
            3 -> return 3
            4 -> return 5
            5 -> return 7
            6 -> return 8
            7 -> return 10
            8 -> return 12
            9 -> return 9
            10 -> return 11
            11 -> return 13
            12 -> return 0
            13 -> return 1
        }
        // Reached only for types outside 0..13; both callers loop over 0..13, so -1 is never used
        // as an index.
        return -1
    }
}
