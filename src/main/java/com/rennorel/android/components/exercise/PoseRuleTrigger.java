/*
 * A serializable record pairing a pose rule id with the time it fired.
 */
package com.rennorel.android.components.exercise;

import java.io.Serializable;

/**
 * 一次触发类规则的记录：规则 id 和触发时间（秒）
 */
public class PoseRuleTrigger implements Serializable {
    public int poseRuleId;
    public long timeStamp;
}
