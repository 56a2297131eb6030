/*
 * Scores a player's arm poses against the timed key poses (grooves) of a course. A timeline
 * callback supplies the current playback time in ms. Each camera frame given to processFrame
 * becomes a skeleton, and every groove whose hit window contains that time gets an angle score
 * through setExtraHighestScore. The first frame after a window closes grades that groove's stored
 * score, updates the combo and running total, and posts score events on the event bus. The groove
 * is then flagged so it is graded only once. Window gaps and grade thresholds come from
 * RobustParser at construction and on reset.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.engine;

import android.graphics.PointF;
import android.util.Size;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.justdance.battle.offline.model.WSDanceScoreModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.rennorel.android.skeleton.SkeletonManager;

import java.util.ArrayList;
import java.util.List;

public class YSXJRuleEngine implements ITimeline {
    private static final String TAG = "YSXJRuleEngine";
    /**
     * Defaults only; the constructor replaces both thresholds with RobustParser values.
     */
    private static final float DEF_MIN_PERFECT_SCORE = 64.0f;
    private static final float DEF_MIN_GOOD_SCORE = 9.0f;
    public boolean mCanCenterSkeleton;
    private int mHitCount = 0;
    /**
     * Both gaps are in ms and widen the hit window on either side of a groove's capture time.
     */
    private float mStartTimeGap = 200; // 命中区间开始时间内部分：ms单位
    private float mEndTimeGap = 200;
    /**
     * Written only by onTimelineProcess; until the first callback, or after reset, it is 0.
     */
    private long currentTime;
    private CourseModel mCourseModel;
    private List<YSJDGrooveModel> danceGrooves;
    private float mMinGoodScore = DEF_MIN_GOOD_SCORE;    //很好的最小阈值
    private float mMinPerfectScore = DEF_MIN_PERFECT_SCORE;  //完美的最小阈值
    private int comboCount = 0; //连击数
    /**
     * Highest combo reachable if every groove hits; 40% of it triggers the dance-queen boost.
     */
    private int totalCombo;     //总连击数
    /**
     * Wall-clock ms when the boost started; 0 means inactive. While active, every groove graded
     * within 3000 ms scores 100.
     */
    private long wlqkTimeStartMS = 0;
    /**
     * Incremented once per groove on every processed frame, so it counts checks since reset rather
     * than graded grooves.
     */
    private int mGrooveIndex = 0;
    private float mTotalScore = 0;

    public YSXJRuleEngine(CourseModel mCourseModel) {
        //初始化需要进行分析计算的模型内容
        this.mCourseModel = mCourseModel;
        danceGrooves = new ArrayList<>();
        if (mCourseModel != null && mCourseModel.danceGroove != null) {
            danceGrooves.addAll(mCourseModel.danceGroove);
            int dancerCount = 0;
            for (YSJDGrooveModel model : danceGrooves) {
                if (model == null) continue;
                if (model.isDancer) {
                    dancerCount++;//舞王
                }
                model.resetExtra();
            }
            // Each hit adds 1 to the combo, or 10 for a dancer groove, which the size already
            // counts once. Example: 10 grooves with 2 dancers gives 10 + 2 × 9 = 28.
            totalCombo = danceGrooves.size() + dancerCount * 9;//加10但是前面加了1，所以这里补回
        }

        //RobustParser 配置项
        mStartTimeGap = RobustParser.getInstance().getJustDanceStartGap();
        mEndTimeGap = RobustParser.getInstance().getJustDanceEndGap();
        mMinGoodScore = RobustParser.getInstance().getJustDanceMinGood();
        mMinPerfectScore = RobustParser.getInstance().getJustDanceMinPerfect();
        mCanCenterSkeleton = RobustParser.getInstance().getXJJustDanceCanCenterSkeleton();
    }

    /**
     * 计算骨骼动作，用于判罚
     *
     * @param frame
     * @return
     */
    private OriginalSkeletonModel frame2OriginalSkeletonModel(ProxyFrame frame) {
        if (frame == null) return null;
        SkeletonManager.Data data = new SkeletonManager.Data();
        // The frame dimensions and YUV bytes are handed to SkeletonManager, which does the pose
        // calculation.
        data.size = new Size(frame.getSize().getWidth(), frame.getSize().getHeight());
        data.yuv = frame.getData();
        //headOrientation 固定为右(1)
        data.headOrientation = 1;
        //允许骨骼居中时 bodyCount 设为 3
        if(mCanCenterSkeleton) {
            data.bodyCount = 3;
        }
        return SkeletonManager.calculate(BizApplication.getInstance(), data);
    }

    /**
     * 解析需要的骨骼动作角度
     *
     * @param frame
     */
    public void processFrame(ProxyFrame frame) {
        // A null frame gives a null model, but matching still runs. Windows that have closed are
        // graded anyway, and an open window records a score of 0 for this frame.
        OriginalSkeletonModel model = frame2OriginalSkeletonModel(frame);
        //处理逻辑判断对应角度是否击中
        matchKeyFrameWithTime(model);
        if (model != null && needPostSkeletonEvent()) {
            EventBusEvents.OriginalSkeletonModelEvent e = new EventBusEvents.OriginalSkeletonModelEvent();
            e.model = model;
            EventBusManager.post(e);
        }
    }


    /**
     * 时间轴的回调
     */
    @Override
    public void onTimelineProcess(long current, long total) {
        if (this.currentTime != current) {
            this.currentTime = current;
        }
    }

    @Override
    public void onTimelineComplete() {
        comboCount = 0;
    }

    private void matchKeyFrameWithTime(OriginalSkeletonModel data) {
        if (danceGrooves == null || danceGrooves.size() == 0) return;
        // Iterates over a copy because handleMatchCheck may remove null entries from danceGrooves.
        for (YSJDGrooveModel model : new ArrayList<>(danceGrooves)) {
            handleMatchCheck(model, data);
            mGrooveIndex++;
        }
    }

    private void handleMatchCheck(YSJDGrooveModel seg, OriginalSkeletonModel data) {
        if (mCourseModel == null) return;
        if (seg == null) {
            // A null entry is removed from danceGrooves. The caller iterates over a copy, so the
            // removal does not disturb its loop.
            danceGrooves.remove(seg);
            return;
        }
        /**判断当前时间是否落在击中区间**/
        float startTime = seg.captureTime * 1000 - mStartTimeGap;
        float endTime = seg.captureTime * 1000 + mEndTimeGap;
        if (currentTime < startTime) return;
        if (!seg.extraHasChecked) {
            // Every frame inside the window calls calculateAngle and passes the result on.
            if (currentTime >= startTime && currentTime <= endTime) {
                //当前时间落在击中区间内,计算角度
                seg.setExtraHighestScore(calculateAngle(data, seg));
            }
            //过了击中区间
            if (currentTime > endTime) {
                EventBusEvents.YSJDScoreEvent e = new EventBusEvents.YSJDScoreEvent();
                e.score = seg.extraHighestScore;

                // Within 3 s of the boost starting, the score is forced to 100. Once that time has
                // passed, the boost is cleared so a later threshold crossing can start it again.
                if(wlqkTimeStartMS != 0){
                    long t = System.currentTimeMillis() - wlqkTimeStartMS;
                    if(t <= 3000){
                        e.score = 100;
                    }else{
                        wlqkTimeStartMS = 0;
                    }
                }

                // With the defaults 9 and 64: a score of 5 is status 3 and resets the combo, 50 is
                // status 2, and 80 is status 1. A score below 0 or above 100 matches no branch and
                // leaves the combo unchanged.
                if (e.score >= 0 && e.score < mMinGoodScore) {
                    //一般般
                    e.status = 3;
                    e.isDancer = false;
                    comboCount = 0;
                } else if (e.score >= mMinGoodScore && e.score < mMinPerfectScore) {
                    e.status = 2;//很好
                    if (seg.isDancer) {//舞王
                        e.isDancer = true;
                        comboCount += 10;
                    } else {
                        e.isDancer = false;
                        comboCount++;
                    }
                } else if (e.score >= mMinPerfectScore && e.score <= 100) {
                    e.status = 1;//完美
                    if (seg.isDancer) {//舞王
                        e.isDancer = true;
                        comboCount += 10;
                    } else {
                        e.isDancer = false;
                        comboCount++;
                    }
                }
                //连击的次数，如果等于0表示没达标
                e.comboCount = comboCount;
                //得分(存在误差 0 ~ 100)
                EventBusManager.post(e);

                if (needPostXJScoreEvent()) {
                    // The running total includes the forced 100s given during the boost.
                    mTotalScore += e.score;
                    WSDanceScoreModel model = new WSDanceScoreModel();
                    model.comboCount = comboCount;
                    model.isDancer = e.isDancer;
                    model.score = (float) e.score;
                    model.status = e.status;
                    model.grooveIndex = mGrooveIndex;
                    // Example: totalCombo 28 gives a threshold of 11.2, so a combo of 12 starts
                    // the boost if none is active. The combo is not reset here, so the boost can
                    // start again as soon as the previous one is cleared.
                    if (comboCount >= totalCombo * 0.4 && wlqkTimeStartMS == 0) {
                        wlqkTimeStartMS = System.currentTimeMillis();
                        //无敌清空
                        model.isDanceQueen = true;
                    } else {
                        model.isDanceQueen = false;
                    }
                    model.totalScore = mTotalScore;
                    EventBusEvents.YSXJDanceScoreEvent se = new EventBusEvents.YSXJDanceScoreEvent();
                    se.scoreModel = model;
                    EventBusManager.post(se);
                }
                // Marks the groove as graded so later frames skip it until reset.
                seg.extraHasChecked = true;
            }
        }
    }

    /**
     * Returns the direction of the vector in [0, 2π), measured from the +x axis, or -1 for (0, 0).
     * That -1 matches the "missing" sentinel used by calculateAngle.
     */
    private double rawWithPoint(PointF point) {
        double raw = -1;
        if (point.x == 0) {//斜率不存在
            if (point.y > 0) {
                raw = Math.PI / 2;
            } else if (point.y < 0) {
                raw = Math.PI / 2 * 3;
            }
        } else if (point.y == 0) {//斜率为0
            if (point.x > 0) {
                raw = 0;
            } else if (point.x < 0) {
                raw = Math.PI;
            }
        } else if (point.y > 0) {//第一、二象限
            raw = Math.atan(point.y / point.x);//所对应的弧度
            if (raw > 0) {//第一象限
            } else {//第二象限
                raw += Math.PI;
            }
        } else {//第三、四象限
            // Example: (1, -1) gives atan(-1) = -π/4, which is in the fourth quadrant, plus 2π
            // gives 7π/4. For (-1, 1), the y > 0 branch adds π to -π/4, giving 3π/4.
            raw = Math.atan(point.y / point.x);//所对应的弧度
            if (raw > 0) {//第三象限
                raw += Math.PI;
            } else {//第四象限
                raw += Math.PI * 2;
            }
        }
        return raw;
    }

    //肩部与手腕两条连线的角度与标注角度比较：
    //角度得分 = (1 - 角度差 / pi) * 100，有效项取平均后再平方 / 100
    private double calculateAngle(OriginalSkeletonModel originalSkeletonModel, YSJDGrooveModel
            skeletonModel) {
        // Index 0 holds the left arm and index 1 the right; -1 marks a side with no detected
        // joints.
        List<Double> realAngle = new ArrayList(2);
        realAngle.add(0, -1d);
        realAngle.add(1, -1d);
        double score = 0;
        if (originalSkeletonModel != null) {
            //求解两个向量
            OriginalSkeletonJointModel leftElbow = null, leftWrist = null, rightElbow = null,
                    rightWrist = null;
            // Joint types 1, 2, 4 and 5 fill the four variables. A later joint of the same type
            // overwrites an earlier one.
            for (OriginalSkeletonJointModel jointModel : originalSkeletonModel.joints) {
                if (jointModel.type == 1) {
                    leftElbow = jointModel;
                } else if (jointModel.type == 2) {
                    leftWrist = jointModel;
                } else if (jointModel.type == 4) {
                    rightElbow = jointModel;
                } else if (jointModel.type == 5) {
                    rightWrist = jointModel;
                }
            }
            if (leftElbow != null && leftWrist != null) {
                // Vector from elbow to wrist for each side.
                PointF leftPoint = new PointF(leftWrist.x - leftElbow.x, leftWrist.y -
                        leftElbow.y);
                double realLeftAngle = rawWithPoint(leftPoint);
                realAngle.set(0, realLeftAngle);
            }
            if (rightElbow != null && rightWrist != null) {
                PointF rightPoint = new PointF(rightWrist.x - rightElbow.x, rightWrist.y -
                        rightElbow.y);
                double realRightAngle = rawWithPoint(rightPoint);
                realAngle.set(1, realRightAngle);
            }
            if (skeletonModel.angles == null) {
                // Writes the course-level fallback into the groove itself, so later frames reuse
                // it.
                skeletonModel.angles = mCourseModel.nullAngles;
            }
            List<Double> dbAngles;
            if (isMirror()) {
                //计算镜像的角度
                dbAngles = new ArrayList<>(2);
                // Mirroring swaps the sides and reflects each reference angle.
                dbAngles.add(0, getMirrorAngle(skeletonModel.angles.get(1)));
                dbAngles.add(1, getMirrorAngle(skeletonModel.angles.get(0)));
            } else {
                //计算正常的角度
                dbAngles = skeletonModel.angles;
            }
            double errorStart = 0;
            boolean leftInvalid = false, rightInvalid = false;
            int totalScoreNum = 2;
            // A side counts only if both the detected angle and the reference angle exist; each
            // missing side lowers the divisor.
            if (realAngle.get(0) == -1 || dbAngles.get(0) == -1) {
                //误差等于0，分数也为0，且取平均的个数要减一
                leftInvalid = true;
                totalScoreNum--;
            }
            if (realAngle.get(1) == -1 || dbAngles.get(1) == -1) {
                //误差等于0，分数也为0，且取平均的个数要减一
                rightInvalid = true;
                totalScoreNum--;
            }
            // If the groove has no reference angles at all, any detected arm earns full marks. If
            // no arm is detected either, totalScoreNum is 0 and the score stays 0.
            if (dbAngles.get(0) == -1 && dbAngles.get(1) == -1
                    && (realAngle.get(1) != -1 || realAngle.get(0) != -1)) {
                score = 100;
            } else if (totalScoreNum > 0) {
                //至少一侧有效,按正常公式计算分数
                double diff = Math.abs(realAngle.get(0) - dbAngles.get(0));
                if (diff > Math.PI) {
                    // Wraps the difference to the shorter way round, in [0, π]. Example: 0.1
                    // against 6.2 gives 6.1, which becomes 2π − 6.1 ≈ 0.18.
                    diff = Math.PI * 2 - diff;
                }
                double errorDegree = 1 - diff / Math.PI;
                errorStart = errorDegree * 100;
                double errorEnd = 0;

                diff = Math.abs(realAngle.get(1) - dbAngles.get(1));
                if (diff > Math.PI) {
                    diff = Math.PI * 2 - diff;
                }
                errorDegree = 1 - diff / Math.PI;
                errorEnd = errorDegree * 100;

                if (leftInvalid) {
                    //带入正常计算分数的公式时，得分要等于0
                    errorStart = 0;
                }
                if (rightInvalid) {
                    //带入正常计算分数的公式时，得分要等于0
                    errorEnd = 0;
                }

                double scoreStart = ((errorStart + errorEnd) / totalScoreNum);
                // The average over valid sides is squared and divided by 100, which keeps the
                // range 0–100 and pulls partial matches down. Example: sides 80 and 60 average 70,
                // which scores 49. A single valid side of 90 scores 81.
                score = (scoreStart * scoreStart) / 100;
            }

        }
        return score;
    }

    /**
     * Fixed returns; being public and non-final, these three switches can be overridden in a
     * subclass.
     */
    public boolean isMirror() {
        return false;
    }

    public boolean needPostSkeletonEvent() {
        return true;
    }

    public boolean needPostXJScoreEvent() {
        return true;
    }

    /**
     * 角度的镜像处理
     *
     * @param angle
     * @return
     */
    private double getMirrorAngle(double angle) {
        // Passes -1 through so a missing side stays missing after mirroring.
        if (angle == -1) {
            return angle;
        }
        // Reflects across the vertical axis while staying in [0, 2π). Example: π/4 becomes 3π/4,
        // and 5π/4 becomes 3π − 5π/4 = 7π/4.
        if (angle < 3.141592653589793) {
            return 3.141592653589793 - angle;
        } else {
            return 9.42477796076938 - angle;
        }
    }

    /**
     * totalCombo keeps the constructor's value and the groove flags are cleared.
     * mCanCenterSkeleton is not reloaded.
     */
    public void reset() {
        // Call this before replaying. Null grooves already removed stay removed, and currentTime
        // stays 0 until the next timeline callback.
        currentTime = 0;
        comboCount = 0;
        mGrooveIndex = 0;
        mTotalScore = 0;
        for (YSJDGrooveModel model : danceGrooves) {
            if (model != null) {
                model.resetExtra();
            }
        }
        wlqkTimeStartMS = 0;

        //RobustParser 配置项
        mStartTimeGap = RobustParser.getInstance().getJustDanceStartGap();
        mEndTimeGap = RobustParser.getInstance().getJustDanceEndGap();
        mMinGoodScore = RobustParser.getInstance().getJustDanceMinGood();
        mMinPerfectScore = RobustParser.getInstance().getJustDanceMinPerfect();
    }
}
