/*
 * Report for one motion: the constructor copies identity fields and the starting countdown from a
 * MotionModel, and the logger then adds counts and timings during and after the motion.
 */
package com.rennorel.android.components.exercise;

import com.rennorel.android.biz.course.model.MotionModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MotionReportModel implements Serializable {

    public int motionId;
    public String motionName;
    public int seq;

    public double motionScore; //动作训练总得分

    public double caloriesConsumed; //本动作训练总消耗热量;

    public double countDownHasGone; //动作训练到该动作的倒计时为止之前的视频播放时长
    public double countdownLeft; //动作训练结束时的倒计时

    public int counterFloaterTouch; //教练浮层触发点击事件;
    public int assistantFloaterTouch;//助教浮层触发点击事件;

    public int poseRuleTriggerCount;  //触发规则跳事件;

    public long startTimeStamp;  //动作开始训练时间戳

    public List<PoseRuleTrigger> poseRuleTrigger;

    public float realHoldingTime; //动作课程专用;
    public float motionCompleteTime; //动作训练实际时长;

    public int greatCount;
    public int goodCount;

    public MotionReportModel(MotionModel motionModel) {
        this.motionId = motionModel.motionId;
        this.motionName = motionModel.motionName;
        this.seq = motionModel.seq;
        this.countdownLeft = motionModel.motionCountdown;

        // Starts as an empty list, so rule events can add to it without a null check.
        this.poseRuleTrigger = new ArrayList<PoseRuleTrigger>();
    }
    /**
     * Stays true until motionWillUnload copies the motion model's flag into it.
     */
    public boolean isFinished = true;
}
