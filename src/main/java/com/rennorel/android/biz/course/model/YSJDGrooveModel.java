/*
 * One sampled frame of angles at a relative time, plus two local fields that the server never
 * fills.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class YSJDGrooveModel extends BaseModel {

    public boolean isDancer;
    public List<Double> angles; //角度
    public float captureTime; //相对时间

    /**
     * 非上传字段，不从服务端server取值
     **/
    public double extraHighestScore; //评级最高分
    public boolean extraHasChecked; //返回时间是否已经统计过

    /**
     * Keeps the running maximum: scores not above the current value are ignored, so after reset a
     * negative score never registers.
     */
    public void setExtraHighestScore(double score) {
        if (score > extraHighestScore) {
            extraHighestScore = score;
        }
    }

    /**
     * Returns both local fields to their defaults so the frame can be scored again.
     */
    public void resetExtra() {
        extraHighestScore = 0;
        extraHasChecked = false;
    }
}
