/*
 * Serializable pair of total content length and current playback position, both in milliseconds.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.model;

import java.io.Serializable;

public class WSTimelineModel implements Serializable{
    public long total;   //内容总的时长
    public long current; //当前播放的时长 毫秒单位
}
