/*
 * Callback pair through which a playback clock pushes its progress and its end to consumers that
 * work on a timeline.
 */
package com.rennorel.android.biz.course.controller;

/**
 * 播放进度回调：视频或音频的播放位置推给需要按时间轴工作的对象
 */
public interface ITimeline {
    /**
     * @param position      当前播放位置，毫秒
     * @param totalDuration 总时长，毫秒
     */
    void onTimelineProcess(long position, long totalDuration);

    void onTimelineComplete();
}
