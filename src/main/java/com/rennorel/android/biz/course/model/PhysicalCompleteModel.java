/*
 * Plain Serializable holder for a finished test, with one MotionResult per tested motion. The
 * nested class is static, so it serializes without an outer instance. It must stay Serializable
 * for the list to be written.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of course/physical/complete (the physical test finished).
 */
public class PhysicalCompleteModel implements Serializable {
    public int physicalReportId;
    public int totalScore;              // 总分 0~100
    public String grading;              // 评级
    public String evaluation;           // 评语
    public PhysicalInfoModel physicalInfo;
    public List<MotionResult> motionResultList;

    /**
     * 单个测试动作的结果
     */
    public static class MotionResult implements Serializable {
        public int motionId;
        public String motionName;
        /**
         * Per-motion hit tallies in three grades; score is stored as given, not computed from them
         * here.
         */
        public int greatCount;
        public int goodCount;
        public int missCount;
        public int score;
    }
}
