/*
 * Estimates calories burned during a workout from a stream of skeleton frames and reports them,
 * with a level and progress value, to registered listeners. Each call to calculate runs on one
 * background thread and picks one of two rules. Static poses add a per-millisecond rate over the
 * time since the last sample. Moving poses add a weighted joint displacement between consecutive
 * frames. A separate timer samples the running total every 4 seconds into a list, and reset clears
 * totals, timer, list and listeners before a new session.
 */
package com.rennorel.android.biz.course.discipline;

import android.graphics.PointF;

import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * 消耗卡路里计算，动态动作基于骨骼关键点在相邻帧之间的位移，静态动作基于持续时间
 */
public class KcalCalculateManager {
    /**
     * Final scale factor applied to each moving-frame estimate after weighting and averaging over
     * joints.
     */
    public static final float MAGIC_NUMBER = 0.011f;
    public static final float NUMBER_PER_SECOND_KCAL = 0.66f;
    private static final String TAG = "KcalCalculateManager";
    private static final int KCAL_RECORD_TIMER_INTERVAL = 4000;
    /**
     * Fractions of the adjusted course target that mark the upper bounds of levels 1, 2 and 3;
     * anything above the third bound is level 4.
     */
    private static final float STAGE_FIRST_PERCENT = 0.5f;
    private static final float STAGE_SECOND_PERCENT = 0.9f;
    private static final float STAGE_THIRD_PERCENT = 1.5f;
    /**
     * One weight pair per joint index: x scales squared horizontal displacement and y scales
     * squared vertical displacement, so joint lists are read with at most 14 entries.
     */
    public static final PointF[] DISTANCE_WEIGHT = {
            new PointF(2f, 5f), new PointF(1.5f, 2f), new PointF(1f, 1.5f),
            new PointF(2f, 5f), new PointF(1.5f, 2f), new PointF(1f, 1.5f),
            new PointF(2f, 5f), new PointF(1.5f, 2f), new PointF(1f, 1.5f),
            new PointF(2f, 5f), new PointF(1.5f, 2f), new PointF(1f, 1.5f),
            new PointF(2f, 4f), new PointF(2f, 4f)};
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile KcalCalculateManager instance;
    /**
     * Previous frame used as the baseline for displacement; null until the first moving frame
     * arrives.
     */
    private OriginalSkeletonModel lastModel;
    /**
     * Calories added since the last callback round; it is cleared during the listener loop, while
     * totalKcal keeps growing for the session.
     */
    private double curKcal;
    private double totalKcal;
    /**
     * A single worker thread, so calculations run one after another and never overlap on the
     * shared totals.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private boolean isCalculating;
    private MotionModel currentMotionModel;
    /**
     * Zero means no static sample has been seen yet, so the next static call only records a start
     * time.
     */
    private long staticMotionLastTime = 0L;
    private boolean isStaticMotion;
    private boolean conformsToPoseRule;
    private Timer kcalRecordTimer;
    /* 保存每4秒消耗的卡路里数据 */
    private List<Double> kcalList;
    /* 上次记录时的总卡路里 */
    private double lastTotalKcal;
    private int trainingDuration;
    /* 当前课程目标卡路里 */
    private double curCourseTargetKcal;
    /* 第一等级卡路里上限 */
    private double kcalLevelFirst;
    /* 第二等级卡路里上限 */
    private double kcalLevelSecond;
    /* 第三等级卡路里上限 */
    private double kcalLevelThird;
    /* 进度值监听器列表 */
    private final List<OnKcalCalculateListener> listeners = Collections.synchronizedList(new ArrayList<OnKcalCalculateListener>());

    private int totalScore;
    private int currentLevel;
    private float progressInCurLevel;

    /**
     * Lazily creates the shared instance, checking again inside the lock so two racing threads
     * cannot both construct one.
     */
    public static KcalCalculateManager getInstance() {
        if (null == instance) {
            synchronized (KcalCalculateManager.class) {
                if (null == instance) {
                    instance = new KcalCalculateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Frames passed while a previous run is still flagged busy are dropped rather than queued.
     * currentMotionModel is set before submission because getGenderParam reads its intensity
     * during the run.
     */
    public void calculate(final KcalCalculateModel kcalCalculateModel) {
        if (kcalCalculateModel == null) return;
        if (isCalculating) return;
        currentMotionModel = kcalCalculateModel.currentMotionModel;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                isCalculating = true;
                // 静态动作
                if (isStaticMotion()) {
                    calculateStatic();
                } else {    // 动态动作
                    calculateMoving(kcalCalculateModel.originalSkeletonModel);
                }

                // 回调卡路里值和等级状态信息
                try {
                    synchronized (listeners) {
                        for (OnKcalCalculateListener listener : listeners) {
                            if (listener != null) {
                                listener.onCalculate(curKcal, totalKcal);
                                KcalCalculateManager.getInstance().resetCurKcal();
                                // 通知等级进度
                                if (totalKcal <= kcalLevelFirst) {
                                    float progress = (float) (totalKcal / kcalLevelFirst);
                                    listener.onLevel(1, progress);
                                    currentLevel = 1;
                                    progressInCurLevel = progress;
                                } else if (totalKcal > kcalLevelFirst && totalKcal <= kcalLevelSecond) {
                                    float progress = (float) ((totalKcal - kcalLevelFirst) / (kcalLevelSecond - kcalLevelFirst));
                                    listener.onLevel(2, progress);
                                    currentLevel = 2;
                                    progressInCurLevel = progress;
                                } else if (totalKcal > kcalLevelSecond && totalKcal <= kcalLevelThird) {
                                    float progress = (float) ((totalKcal - kcalLevelSecond) / (kcalLevelThird - kcalLevelSecond));
                                    listener.onLevel(3, progress);
                                    currentLevel = 3;
                                    progressInCurLevel = progress;
                                } else {
                                    listener.onLevel(4, 1.0f);
                                    currentLevel = 4;
                                    progressInCurLevel = 1.0f;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isCalculating = false;
            }
        });
    }

    /**
     * Reports the top level with full progress to every listener without changing totalKcal.
     */
    public void skip2MaxLevel() {
        try {
            synchronized (listeners) {
                for (OnKcalCalculateListener listener : listeners) {
                    if (listener != null) {
                        listener.onLevel(4, 1.0f);
                        currentLevel = 4;
                        progressInCurLevel = 1.0f;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 静态动作的卡路里计算，只需要用理论值乘以时间
     */
    private void calculateStatic() {
        // The first static sample only starts the clock and adds nothing.
        if (staticMotionLastTime == 0L) {
            staticMotionLastTime = System.currentTimeMillis();
            return;
        }
        long timeCost = System.currentTimeMillis() - staticMotionLastTime;
        // Gaps over 100 ms, for example after moving frames or a pause, reset the clock instead of
        // counting the whole gap.
        if (timeCost > 100L) {  // 间隔超过100毫秒则本次不计入
            staticMotionLastTime = System.currentTimeMillis();
            return;
        }

        float poseRule = isConformsToPoseRule() ? 1.5f : 0.7f;
        // Example: a 50 ms gap in a conforming pose gives 1.5 × param × 50 / 1000 = 0.075 × param.
        double staticCalKcal = (poseRule) * getGenderParam() * timeCost / 1000;
        curKcal += staticCalKcal;
        totalKcal += staticCalKcal;
        staticMotionLastTime = System.currentTimeMillis();
    }

    public List<Double> getKcalList() {
        return kcalList;
    }

    /**
     * 动态动作的卡路里计算，需要根据每个骨骼关键点的位移，与上一帧的骨骼位置做对比
     */
    private void calculateMoving(OriginalSkeletonModel newModel) {
        // The first frame only becomes the baseline; calories start from the second frame.
        if (lastModel != null) {
            try {
                List<OriginalSkeletonJointModel> lastJoints = lastModel.joints;
                List<OriginalSkeletonJointModel> newJoints = newModel.joints;
                double sum_Kcal = 0d;
                for (int i = 0; i < newJoints.size(); i++) {
                    // A joint counts only when all four coordinates are non-negative; other joints
                    // add nothing but still count in the divisor below.
                    if (newJoints.get(i).x >= 0 && newJoints.get(i).y >= 0 && lastJoints.get(i).x >= 0 && lastJoints.get(i).y >= 0) {
                        float differentX = (newJoints.get(i).x - lastJoints.get(i).x) / CommonFactory.getCameraScale();
                        float differentY = (newJoints.get(i).y - lastJoints.get(i).y) / CommonFactory.getCameraScale();
                        // 加权计算
                        double ddSum = Math.pow(differentX, 2) * DISTANCE_WEIGHT[i].x + Math.pow(differentY, 2) * DISTANCE_WEIGHT[i].y;
                        sum_Kcal += Math.sqrt(ddSum);
                    }
                }

                // Averages the weighted distance over every joint, then scales it by the body
                // parameter and MAGIC_NUMBER.
                double kCal = sum_Kcal * getGenderParam() / newJoints.size() * MAGIC_NUMBER;
                curKcal += kCal;
                totalKcal += kCal;
                LogHelper.i(TAG, "Moving kCal == " + kCal + " || curKcal == " + curKcal + " || totalKcal == " + totalKcal);
            } catch (Exception e) {
                // On any failure this frame's increment is lost, but the new frame still becomes
                // the baseline below.
                LogHelper.i(TAG, "calculate Exception: " + e.getMessage());
            }
        }
        lastModel = newModel;
    }

    public double getTotalKcal() {
        return totalKcal;
    }

    public double getCurKcal() {
        return curKcal;
    }

    public void resetCurKcal() {
        this.curKcal = 0d;
    }

    /**
     * Must run before a new session: it stops the timer, starts a fresh kcalList, clears the
     * listeners and returns to level 1 with zero progress.
     */
    public void reset() {
        LogHelper.i(TAG, "reset");
        try {
            totalKcal = 0d;
            resetCurKcal();
            isCalculating = false;
            staticMotionLastTime = 0L;
            stopCalculateTimer();
            kcalList = Collections.synchronizedList(new ArrayList<Double>());
            lastTotalKcal = 0d;
            trainingDuration = 0;
            synchronized (listeners) {
                listeners.clear();
            }

            totalScore = 0;
            currentLevel = 1;
            progressInCurLevel = 0f;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start 计时器：每4秒记录一次
     */
    public void startCalculateTimer() {
        if (kcalRecordTimer == null) {
            kcalRecordTimer = new Timer();
            kcalRecordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Guards against ticks that arrive before reset has created the list.
                        if (kcalList == null) {
                            kcalList = Collections.synchronizedList(new ArrayList<Double>());
                        }

                        // Counts elapsed time in milliseconds, 4000 per tick.
                        trainingDuration += KCAL_RECORD_TIMER_INTERVAL;
                        synchronized (kcalList) {
                            // The first entry holds the whole total so far, and each later entry
                            // holds the amount added over the last 4 seconds. lastTotalKcal is
                            // moved at every tick, so each entry covers only its own interval.
                            if (kcalList.size() == 0) {
                                kcalList.add(totalKcal);
                                lastTotalKcal = totalKcal;
                            } else {
                                // Despite the name, this is the gain over the whole 4-second
                                // interval, not a per-second rate.
                                double kcalPerSecond = totalKcal - lastTotalKcal;
                                LogHelper.i(TAG, "kcalPerSecond:" + kcalPerSecond);
                                kcalList.add(kcalPerSecond);
                                lastTotalKcal = totalKcal;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, KCAL_RECORD_TIMER_INTERVAL, KCAL_RECORD_TIMER_INTERVAL);
        }
    }

    /**
     * End - stop 计时器
     */
    private void stopCalculateTimer() {
        // Cancelling and nulling the timer lets startCalculateTimer create a fresh one later.
        if (kcalRecordTimer != null) {
            kcalRecordTimer.cancel();
            kcalRecordTimer.purge();
            kcalRecordTimer = null;
        }
    }

    /**
     * 计算结束后将计时器结束
     */
    public void stopCalculate() {
        LogHelper.i(TAG, "stopCalculate");
        stopCalculateTimer();
        try {
            if (kcalList != null) {
                // This local shadows the field, so summing the list only feeds the log and leaves
                // the session total unchanged.
                double totalKcal = 0d;
                for (double kcal : kcalList) {
                    totalKcal += kcal;
                }
                LogHelper.i(TAG, "kcalList count:" + totalKcal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isStaticMotion() {
        return isStaticMotion;
    }

    public void setStaticMotion(boolean staticMotion) {
        isStaticMotion = staticMotion;
    }

    public boolean isConformsToPoseRule() {
        return conformsToPoseRule;
    }

    public void setConformsToPoseRule(boolean conformsToPoseRule) {
        this.conformsToPoseRule = conformsToPoseRule;
    }

    /**
     * 根据年龄、体重、性别和当前动作的训练强度计算人体参数
     *
     * @return 性别人体参数
     */
    public double getGenderParam() {
        int age = LoginController.getAge();
        float weight = LoginController.getWeight(); // 体重
        float intensity = currentMotionModel != null ? currentMotionModel.trainingIntensity : 1.0F; // 训练强度
        //男性
        double stringFactor_WaistCircumferenceP = Math.sqrt(15.0 / age) * 18;
        double stringFactor_WaistCircumferenceQ = Math.sqrt(age / 15.0) * 550;
        double denominator = stringFactor_WaistCircumferenceP * weight + stringFactor_WaistCircumferenceQ;
        //男性代谢
        double maleBMI = (intensity * denominator) / (30 * 30 * 2);
        //女性
        double stringFactor_HipCircumferenceP = Math.sqrt(30.0 / age) * 12;
        double stringFactor_HipCircumferenceQ = Math.sqrt(age / 30.0) * 650;
        double denominator1 = stringFactor_HipCircumferenceP * weight + stringFactor_HipCircumferenceQ;
        //女性代谢
        double femaleBMI = (intensity * denominator1) / (30 * 30 * 2);

        //性别人体参数
        double gender = LoginController.getGender() == 1 ? maleBMI : femaleBMI;
        return gender;
    }

    /**
     * Overwrites the running total, for example when restoring a total carried over from
     * elsewhere; later increments add on top of it.
     */
    public void setTotalKcal(double KcalOfAllLoopEx) {
        this.totalKcal = KcalOfAllLoopEx;
    }

    public int getTrainingDuration() {
        return trainingDuration;
    }

    /**
     * Only two thirds of the course target is used, and the level bounds scale from that. Example:
     * a target of 300 gives 200, so the bounds are 100, 180 and 300. The levels stay at zero until
     * this method is called.
     */
    public void setCurCourseTargetKcal(double courseTargetKcal) {
        curCourseTargetKcal = courseTargetKcal * 2 / 3;
        kcalLevelFirst = curCourseTargetKcal * STAGE_FIRST_PERCENT;
        kcalLevelSecond = curCourseTargetKcal * STAGE_SECOND_PERCENT;
        kcalLevelThird = curCourseTargetKcal * STAGE_THIRD_PERCENT;
    }

    public double getCurCourseTargetKcal() {
        return curCourseTargetKcal;
    }

    /**
     * The explicit lock matches the one the listener loops hold while iterating, so an add cannot
     * interleave with a callback round.
     */
    public void addKcalCalculateListener(OnKcalCalculateListener listener) {
        try {
            synchronized (listeners) {
                listeners.add(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeKcalCalculateListener(OnKcalCalculateListener listener) {
        try {
            // The synchronized list locks this single call internally, so it waits for any loop
            // that holds the list's lock.
            listeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public float getProgressInCurLevel() {
        return progressInCurLevel;
    }

    /**
     * Inputs for one calculate call: the frame to measure and the motion whose intensity applies.
     */
    public static class KcalCalculateModel {
        public OriginalSkeletonModel originalSkeletonModel;
        public MotionModel currentMotionModel;
    }

    /**
     * 消耗卡路里监听器
     */

    public interface OnKcalCalculateListener {
        /**
         * 消耗卡路里数值回调
         *
         * @param curKcal   当前卡路里值
         * @param totalKcal 当前总卡路里值
         */
        void onCalculate(double curKcal, double totalKcal);

        /**
         * 等级状态变化回调
         *
         * @param level    当前等级
         * @param progress 当前等级进度
         */
        void onLevel(int level, float progress);
    }
}
