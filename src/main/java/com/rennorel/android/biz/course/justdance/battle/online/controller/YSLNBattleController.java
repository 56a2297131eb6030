/*
 * Runs one battle for one course. Frames and timeline ticks from the process controller are
 * forwarded to a YSLNRuleEngine, and each tick also tracks which motion of the course covers the
 * current second. Skeleton events from the event bus are paired with that current motion and
 * handed to the kcal calculator. setCourseModel must run before anything is forwarded, because the
 * engine exists only after it; destroyBattle stops the calculator, unregisters from the bus and
 * drops all state.
 */
package com.rennorel.android.biz.course.justdance.battle.online.controller;

import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.justdance.battle.offline.controller.IYSXJBattleController;
import com.rennorel.android.biz.course.justdance.battle.online.engine.YSLNRuleEngine;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 实际PK控制器 Model独享一个
 */
public class YSLNBattleController implements IYSXJBattleController, ITimeline {
    private CourseModel mCourseModel;
    private YSLNRuleEngine ruleEngine;
    public MotionModel curMotionModel;


    /**
     * Stores the course but neither builds the rule engine nor registers on the event bus, so
     * nothing is forwarded until setCourseModel is called.
     */
    public YSLNBattleController(CourseModel mBattleStartCourseModel) {
        mCourseModel = mBattleStartCourseModel;
    }


    public void setCourseModel(CourseModel courseModel){
        mCourseModel=courseModel;
        // Each call replaces the engine with a fresh one for the given course.
        ruleEngine = new YSLNRuleEngine(mCourseModel);
    }

    public YSLNBattleController() {
        // Registration lets onEvent receive skeleton events; destroyBattle undoes it.
        EventBusManager.register(this);
    }

    @Override
    public void destroyBattle() {
        KcalCalculateManager.getInstance().stopCalculate();
        EventBusManager.unregister(this);
        mCourseModel = null;
        ruleEngine = null;
        curMotionModel = null;
    }

    @Override
    public void danceShouldUpdateImage(ProxyFrame personFrame, int targetTime) {
        if (ruleEngine != null && mCourseModel != null) {
            ruleEngine.processFrame(personFrame);
        }
    }

    @Override
    public void onTimelineProcess(long currentTIme, long totalTime) {
        if (ruleEngine != null && mCourseModel != null) {
            ruleEngine.onTimelineProcess(currentTIme, totalTime);
            // Once a motion is known, it is replaced only when a different motion covers the
            // current second; a gap that returns null keeps the previous motion, so kcal is still
            // calculated against it.
            if (curMotionModel != null) {
                MotionModel model = motionModelWithTime(currentTIme);
                if (model != null && curMotionModel.motionId != model.motionId) {
                    curMotionModel = model;
                }
            } else {
                curMotionModel = motionModelWithTime(currentTIme);
            }
        }

    }

    @Override
    public void onTimelineComplete() {
        if (ruleEngine != null) {
            ruleEngine.onTimelineComplete();
        }
    }

    private MotionModel motionModelWithTime(long currentTime) {
        MotionModel motionModel = null;
        List<MotionModel> motionModelList = mCourseModel.motionList;
        if (motionModelList == null) {
            return null;
        }
        //用当前的现对目标动作进行计算
        int currentSecond = (int) (currentTime / 1000L);
        for (int index = 0; index < motionModelList.size(); index++) {
            MotionModel model = motionModelList.get(index);
            LogHelper.i("userA", "motionModel.motionId:" + model.motionId);
            // Intervals are half-open, so a motion from 10 to 15 matches seconds 10 to 14, and the
            // first match in list order wins.
            if (model.motionStartTime <= currentSecond && model.motionFinishTime > currentSecond) {
                motionModel = model;
                break;
            }
        }
        return motionModel;
    }


    @Subscribe
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        // Without a current motion the skeleton cannot be attributed, so the event is dropped.
        if (event.model == null || curMotionModel == null) {
            return;
        }
        KcalCalculateManager.KcalCalculateModel model = new KcalCalculateManager.KcalCalculateModel();
        model.originalSkeletonModel = event.model;
        model.currentMotionModel = curMotionModel;
        KcalCalculateManager.getInstance().calculate(model);

    }
}
