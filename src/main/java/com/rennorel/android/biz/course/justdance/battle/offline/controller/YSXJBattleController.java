/*
 * Wraps a rule engine around one course model and relays camera frames and timeline ticks to it.
 * setCourseModel must run before anything is forwarded. Until then, and again after destroyBattle
 * clears both fields, the callbacks return without effect. Each setCourseModel call builds a fresh
 * engine, so state held by the previous engine is dropped.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.controller;

import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.justdance.battle.offline.engine.YSXJRuleEngine;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ProxyFrame;

public class YSXJBattleController implements IYSXJBattleController, ITimeline {
    private static final String TAG = "YSXJBattleController";

    private CourseModel mCourseModel;
    private YSXJRuleEngine ruleEngine;

    public void setCourseModel(CourseModel courseModel) {
        this.mCourseModel = courseModel;
        ruleEngine = new YSXJRuleEngine(mCourseModel);
    }

    @Override
    public void destroyBattle() {
        mCourseModel = null;
        ruleEngine = null;
    }

    @Override
    public void danceShouldUpdateImage(ProxyFrame frame, int connectStatus) {
        if (ruleEngine == null || mCourseModel == null) {
            return;
        }
        ruleEngine.processFrame(frame);
    }

    @Override
    public void onTimelineProcess(long current, long total) {
        if (ruleEngine == null || mCourseModel == null) {
            return;
        }
        ruleEngine.onTimelineProcess(current, total);
    }

    @Override
    public void onTimelineComplete() {
        if (ruleEngine == null) {
            return;
        }
        ruleEngine.onTimelineComplete();
    }
}
