/*
 * Collects per-move dance results from score events into a DanceCompleteDataModel that is attached
 * to the exercise model inherited from the parent logger. courseDidLoad has to run first, because
 * it creates that data model and works out totalCombo from the current course's groove list. Until
 * then, onEvent ignores every event. Each event updates running counters and the summed score,
 * then copies all of them into the shared model.
 */
package com.rennorel.android.biz.course.accompany.exercise;

import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.DanceCompleteDataModel;
import com.rennorel.android.debug.DebugToolsManager;

import org.greenrobot.eventbus.Subscribe;

public class YSJDExerciseDataLogger extends YSBSExerciseDataLogger {
    private DanceCompleteDataModel danceCompleteDataModel;
    /**
     * Holds the highest comboCount seen so far, not a running sum.
     */
    private int mComboCount;
    private double mDanceScore;
    private int mPerfectCount;
    private int mGoodCount;
    private int mMissCount;
    private int mDancerCount;
    private boolean mIsDancerQueen;
    private int totalCombo;

    @Override
    public void courseDidLoad() {
        super.courseDidLoad();
        if (model != null) {
            danceCompleteDataModel = new DanceCompleteDataModel();
            model.danceCompleteInfo = danceCompleteDataModel;

            CourseModel courseModel = YSBSCourseService.getInstance().currentCourse();
            if (courseModel!=null&&courseModel.danceGroove!=null){
                int dancerTotal = 0;
                for (int i = 0; i < courseModel.danceGroove.size(); i++) {
                    YSJDGrooveModel grooveModel = courseModel.danceGroove.get(i);
                    if (grooveModel!=null){
                        if (grooveModel.isDancer){
                            dancerTotal++;
                        }
                    }
                }
                int baseCombo = courseModel.danceGroove.size();
                // Each groove counts once, and each dancer groove adds nine more. For example, 10
                // grooves with 2 dancers give 10 + 2*9 = 28.
                totalCombo = baseCombo+dancerTotal*9;
            }
        }
    }

    @Override
    public void courseWillUnload() {
        super.courseWillUnload();
    }

    public void setIsDancerQueen(boolean isDancerQueen) {
        this.mIsDancerQueen = isDancerQueen;
        // Before courseDidLoad there is no data model, so the value stays only in the field until
        // the next score event copies it over.
        if (danceCompleteDataModel != null) {
            danceCompleteDataModel.dancingQueen = mIsDancerQueen;
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        // Events that arrive before courseDidLoad, or when model was null at that point, are
        // dropped because there is nothing to write into.
        if (danceCompleteDataModel == null) {
            return;
        }
        if (event.comboCount > mComboCount) {
            mComboCount = event.comboCount;
        }
        if (event.isDancer) {
            mDancerCount++;
        }
        // The threshold fraction is 0.4 unless debug tools are open and hold a non-empty override,
        // which is parsed as a float. With totalCombo 28 and 0.4, a combo of 12 or more (at least
        // 11.2) sets the queen flag, and nothing here clears it again. If totalCombo stayed 0, any
        // non-negative combo qualifies.
        float percent = DebugToolsManager.isOpenDebug(BizApplication.getInstance())&&!TextUtils.isEmpty(DebugToolsManager.getDanceWLQK(BizApplication.getInstance()))?Float.parseFloat(DebugToolsManager.getDanceWLQK(BizApplication.getInstance())):0.4f;
        if (event.comboCount>=totalCombo*percent) {
            mIsDancerQueen = true;
        }
        // Status 1 counts as perfect, 2 as good, and any other value as a miss.
        if (event.status == 1) {
            mPerfectCount++;
        } else if (event.status == 2) {
            mGoodCount++;
        } else {
            mMissCount++;
        }
        mDanceScore += event.score;

        danceCompleteDataModel.dancerCount = mDancerCount;
        danceCompleteDataModel.comboCount = mComboCount;
        danceCompleteDataModel.perfectCount = mPerfectCount;
        danceCompleteDataModel.goodCount = mGoodCount;
        danceCompleteDataModel.missCount = mMissCount;
        danceCompleteDataModel.dancingQueen = mIsDancerQueen;
        model.danceScore = mDanceScore;
    }
}
