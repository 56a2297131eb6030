/*
 * Scores dance key frames ("grooves") against the user's forearm angles over playback time,
 * instead of checking pose rules. onTimelineProcess supplies the current time, and processFrame
 * turns each frame into a skeleton and checks every groove. For each groove, frames inside the
 * window around captureTime * 1000 are scored. The first frame past the window posts one score
 * event with a status and a running combo, and marks the groove checked. The score compares the
 * elbow-to-wrist direction of each arm with the groove's standard angles, mirrored if the course
 * is in mirror mode.
 */
package com.rennorel.android.biz.course.engine;

import android.graphics.PointF;

import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.ArrayList;
import java.util.List;

public class YSJDRuleEngine extends MotionRuleEngine implements ITimeline {

    private static final String TAG = "YSJDRuleEngine";

    /**
     * Thresholds on the 0–100 score. The constructor always replaces them with RobustParser
     * values.
     */
    private static final float DEF_MIN_GOOD_SCORE = 9;
    private static final float DEF_MIN_PERFECT_SCORE = 64;
    private static final long LOG_INTERVAL = 5000;

    /**
     * Copy of the course's groove list. Null entries are removed when scoring reaches them.
     */
    private List<YSJDGrooveModel> danceGrooves;
    private CourseModel courseModel;
    /**
     * Grows with each good or perfect hit; reset by a miss or by onTimelineComplete.
     */
    private int comboCount = 0;
    private int mHitCount = 0;
    private float mStartTimeGap = 200;
    private float mEndTimeGap = 200;
    private float mMinGoodScore = DEF_MIN_GOOD_SCORE;
    private float mMinPerfectScore = DEF_MIN_PERFECT_SCORE;
    /**
     * While non-zero and within 3000 ms of this time, every groove whose window closes is scored
     * 100.
     */
    private long wlqkTimeStartMS = 0;

    private int mGrooveIndex = 0;
    /**
     * Sum of every posted score, including misses.
     */
    private float mTotalScore = 0;
    private long currentTime;
    /**
     * Maximum combo possible. For example, 5 grooves with 2 dancers give 5 + 2 * 9 = 23, which
     * equals 3 * 1 + 2 * 10 from the combo steps in handleMatchCheck.
     */
    private int totalCombo;
    private long lastLogTimestamp;

    public YSJDRuleEngine(MotionModel motionModel) {
        super(motionModel);
        danceGrooves = new ArrayList<>();

        // The course is read once, here, and is also needed later by handleMatchCheck and
        // calculateAngle.
        courseModel = YSBSCourseService.getInstance().currentCourse();
        if (courseModel != null && courseModel.danceGroove != null) {
            danceGrooves.addAll(courseModel.danceGroove);
            int extraComboCount = 0;
            for (YSJDGrooveModel node : danceGrooves) {
                // Null entries are skipped here but still counted by danceGrooves.size() in
                // totalCombo.
                if (node == null) continue;
                if (node.isDancer){
                    extraComboCount ++;
                }
                node.resetExtra();
            }
            //跳舞凹槽增加10个combo
            totalCombo = danceGrooves.size() + extraComboCount * 9;
        }

        // These calls always overwrite the field initializers.
        mStartTimeGap = RobustParser.getInstance().getJustDanceStartGap();
        mEndTimeGap = RobustParser.getInstance().getJustDanceEndGap();
        mMinGoodScore = RobustParser.getInstance().getJustDanceMinGood();
        mMinPerfectScore = RobustParser.getInstance().getJustDanceMinPerfect();
    }

    @Override
    public void processFrame(ProxyFrame proxyFrame) {
        // Replaces the base pipeline: no trigger rules, holding timer or floater adaptation run
        // here.
        if(motionModel == null) {
            return;
        }

        OriginalSkeletonModel model = frame2OriginalSkeletonModel(proxyFrame);

        long currentTimeMillis = System.currentTimeMillis();
        // Logs the skeleton at most once every LOG_INTERVAL (5000 ms).
        if (currentTimeMillis - lastLogTimestamp > LOG_INTERVAL){
            if (model == null){
                AliLogManager.loge(TAG, "OriginalSkeletonModel is null");
            }else {
                AliLogManager.loge(TAG, "OriginalSkeletonModel " + model.toString());
            }

            lastLogTimestamp = currentTimeMillis;
        }

        // Runs even without a skeleton, so windows still close and post scores; calculateAngle
        // returns 0 for a null model, which gives a miss.
        matchKeyFrameWithTime(model);

        // Unlike the base engine, no event is posted for a null skeleton.
        if(model != null) {
            EventBusEvents.OriginalSkeletonModelEvent event = new EventBusEvents.OriginalSkeletonModelEvent();
            event.model = model;
            EventBusManager.post(event);
        }
    }

    @Override
    public void onTimelineProcess(long timeUs, long duration) {
        // Stored as given and compared directly with captureTime * 1000.
        currentTime = timeUs;
    }

    @Override
    public void onTimelineComplete() {
        // Only the combo is reset; checked flags and mTotalScore are kept.
        comboCount = 0;
    }

    private void matchKeyFrameWithTime(OriginalSkeletonModel model) {
        if(danceGrooves == null || danceGrooves.size() == 0) {
            return;
        }
        for (YSJDGrooveModel node : new ArrayList<>(danceGrooves)) {
            // Iterates over a copy, so a null groove can be removed from the list during the loop.
            handleMatchCheck(node, model);
            mGrooveIndex++;
        }
    }

    /**
     * For example, with captureTime 3 and both gaps 200, frames from 2800 to 3200 are scored, and
     * the first frame after 3200 posts the result.
     */
    private void handleMatchCheck(YSJDGrooveModel keyFrame,final OriginalSkeletonModel model) {

        if(courseModel == null) {
            return;
        }

        if(keyFrame == null) {
            danceGrooves.remove(keyFrame);
            return;
        }
        float hit = keyFrame.captureTime * 1000 - mStartTimeGap;
        float leaveHit = keyFrame.captureTime * 1000 + mEndTimeGap;

        // Grooves before their window, or already scored, are left untouched.
        if (currentTime < hit || keyFrame.extraHasChecked) {
            return;
        }

        // 在两个节点内,持续取最高分
        if (currentTime >= hit && currentTime <= leaveHit) {
            // Each frame in the window is scored and passed to setExtraHighestScore.
            double score = calculateAngle(model, keyFrame);
            keyFrame.setExtraHighestScore(score);
        }

        if (currentTime > leaveHit) {
            EventBusEvents.YSJDScoreEvent scoreEvent = new EventBusEvents.YSJDScoreEvent();
            scoreEvent.score = keyFrame.extraHighestScore;
            if (wlqkTimeStartMS != 0 ){
                // Elapsed time is measured on the wall clock, not on the timeline.
                if (System.currentTimeMillis() - wlqkTimeStartMS <= 3000) {
                    scoreEvent.score = 100;
                }else {
                    wlqkTimeStartMS = 0;
                }
            }

            // With the default thresholds, 5 is a miss, 30 is good and 80 is perfect. A negative
            // score matches no branch, so status and combo stay unchanged, but the score is still
            // added to the total.
            if (scoreEvent.score >= 0 && scoreEvent.score < mMinGoodScore) {
                scoreEvent.status = 3; // miss
                scoreEvent.isDancer = false;
                comboCount = 0;
            } else if (scoreEvent.score >= mMinGoodScore && scoreEvent.score < mMinPerfectScore) {
                scoreEvent.status = 2; // good
                // A dancer groove adds 10 to the combo instead of 1.
                if (keyFrame.isDancer){
                    scoreEvent.isDancer = true;
                    //跳舞凹槽增加10个combo
                    comboCount = comboCount + 10;
                }else{
                    scoreEvent.isDancer = false;
                    comboCount = comboCount + 1;
                }
            } else if (scoreEvent.score >= mMinPerfectScore && scoreEvent.score <= 100) {
                scoreEvent.status = 1; // perfect
                if (keyFrame.isDancer){
                    scoreEvent.isDancer = true;
                    //跳舞凹槽增加10个combo
                    comboCount = comboCount + 10;
                }else{
                    scoreEvent.isDancer = false;
                    comboCount = comboCount + 1;
                }
            }
            scoreEvent.comboCount = comboCount;
            mTotalScore += scoreEvent.score;
            EventBusManager.post(scoreEvent);
            // Marked checked so that later frames return early at the check above.
            keyFrame.extraHasChecked = true;
            return;
        }
    }

    /**
     * Each counted arm scores 100 at an angle gap of 0 and falls linearly to 0 at π. The counted
     * arms are averaged, and the average is squared and divided by 100. For example, a left gap of
     * π/2 scores 50 and a right gap of 0 scores 100, so the average is 75 and the result is 56.25,
     * which is good under the default thresholds.
     */
    private double calculateAngle(final OriginalSkeletonModel model,YSJDGrooveModel keyFrame) {
        //calculateAngle
        double totalScore = 0;
        List<Double> userAngles = new ArrayList<>(2);
        userAngles.add(-1.0);
        userAngles.add(-1.0);
        if (model != null) {

            OriginalSkeletonJointModel leftElbow = null, leftWrist = null;
            OriginalSkeletonJointModel rightElbow = null, rightWrist = null;

            // If several joints share a type, the last one wins.
            for (OriginalSkeletonJointModel jointModel : model.joints){
                if (jointModel.type == 1){
                    leftElbow = jointModel;
                }
                if (jointModel.type == 2){
                    leftWrist = jointModel;
                }
                if (jointModel.type == 4){
                    rightElbow = jointModel;
                }
                if (jointModel.type == 5){
                    rightWrist = jointModel;
                }
            }

            if (leftElbow != null && leftWrist != null){
               // The angle of the forearm from elbow to wrist; it stays -1 when a joint is
               // missing.
               userAngles.set(0, rawWithPoint(new PointF(leftWrist.x - leftElbow.x, leftWrist.y - leftElbow.y)));
            }
            if (rightElbow != null && rightWrist != null){
               userAngles.set(1, rawWithPoint(new PointF(rightWrist.x - rightElbow.x, rightWrist.y - rightElbow.y)));
            }

            // Grooves without angles fall back to the course's nullAngles.
            if (keyFrame.angles == null){
                keyFrame.angles = this.courseModel.nullAngles;
            }

            List<Double> standardAngles;

            //如果用户开启了镜像模式
            if (YSBSCourseService.getInstance().isJustDanceMirror()) {
                standardAngles = new ArrayList<>(2);
                double angleZeroPi = getMirrorAngle(keyFrame.angles.get(1));
                double angleFirstPi = getMirrorAngle(keyFrame.angles.get(0));
                standardAngles.add(angleZeroPi);
                standardAngles.add(angleFirstPi);
            } else {
                standardAngles = keyFrame.angles;
            }
            int overPower = 2;
            boolean neglectLeft = false;
            boolean neglectRight = false;
            //如果一边为-1 那么那边一分不给
            if (userAngles.get(0) != -1.0 && standardAngles.get(0) != -1.0) {
                // if both in
            } else {
                overPower--;
                neglectLeft = true;
            }

            if (userAngles.get(1) != -1.0 && standardAngles.get(1) != -1.0) {
            } else {
                overPower--;
                neglectRight = true;
            }

            // If the groove defines no arm, any detected arm scores 100. If no arm is detected
            // either, overPower is 0 and the score is 0.
            if (standardAngles.get(0) == -1.0 && standardAngles.get(1) == -1.0){
                if (userAngles.get(0) != -1.0 || userAngles.get(1) != -1.0){
                    return 100;
                }
            }

            // overPower is the number of counted arms (1 or 2), so the division averages only
            // those arms.
            if (overPower > 0) { //至少有一次识别
                double gap = Math.abs(userAngles.get(0) - standardAngles.get(0));
                // Wraps the gap to the shorter way around the circle: a difference of 1.75π
                // becomes 0.25π.
                if (gap > Math.PI) {
                    gap = Math.PI * 2 - gap;
                }
                double singleScore = (1.0 - (gap / Math.PI)) * 100.0;
                double singleAfterDouble = neglectLeft ? 0
                        : singleScore;
                double gap2 = Math.abs(userAngles.get(1) - standardAngles.get(1));
                if (gap2 > Math.PI) {
                    gap2 = Math.PI * 2 - gap2;
                }
                double singleScore2 = (1.0 - (gap2 / Math.PI)) * 100.0;
                double singleAfterDouble2 = neglectRight ? 0
                        : singleScore2;
                double totalScoreBeforeMultiply = (singleAfterDouble + singleAfterDouble2)
                        / overPower;
                // Squaring keeps the range at 0–100 but lowers middle values: 80 becomes 64.
                totalScore = (totalScoreBeforeMultiply * totalScoreBeforeMultiply) / 100;
            } else {
                totalScore = 0;
            }
        }

        return totalScore;
    }

    /**
     * Returns the direction of the vector in [0, 2π), measured from +x toward +y. For example,
     * (-1, 1) gives π - π/4 = 3π/4 and (1, -1) gives -π/4 + 2π = 7π/4. A zero vector returns -1,
     * the same marker used for a missing arm.
     */
    private double rawWithPoint(PointF point) {
        //角度类型
        double angleType;
        if (point.x == 0) {
            if (point.y > 0) {
                angleType = Math.PI / 2;
            } else if (point.y < 0) {
                angleType = Math.PI * 1.5;
            } else {
                angleType = -1; //异常值 一般不可能出现
            }
        } else if (point.y == 0) {
            if (point.x > 0) {
                angleType = 0;
            } else if (point.x < 0) {
                angleType = Math.PI;
            } else {
                angleType = -1; //异常值 一般不可能出现
            }
        } else if (point.y > 0) {
            double initialValue = Math.atan(point.y / point.x);
            angleType = initialValue > 0 ? initialValue : Math.PI + initialValue;
        } else {
            double initialValue = Math.atan(point.y / point.x);
            angleType = initialValue > 0 ? initialValue + Math.PI : initialValue + 2 * Math.PI;
        }
        return angleType;
    }

    /**
     * Reflects an angle across the y axis: π/4 becomes 3π/4, and π becomes 2π, which the gap wrap
     * treats as 0. A value of -1 is passed through unchanged.
     */
    private double getMirrorAngle(double angle) {
        if (angle == -1.0) {
            return angle;
        }
        return angle < Math.PI ? Math.PI - angle : 3 * Math.PI - angle;
    }
}
