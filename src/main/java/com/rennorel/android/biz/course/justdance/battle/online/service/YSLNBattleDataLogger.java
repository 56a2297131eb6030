/*
 * Records one battle's dance statistics from score events into an ExerciseDataModel for the
 * report. The constructor registers with the event bus. battleDidload creates fresh models and
 * derives the combo total from the current course's grooves. Each score event received while the
 * battle is loaded updates the counters and copies them into both models.
 * calculateCourseCompleteTime fills in the elapsed seconds, and reset clears all state.
 */
package com.rennorel.android.biz.course.justdance.battle.online.service;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.exercise.DanceCompleteDataModel;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.EventBusManager;

import org.greenrobot.eventbus.Subscribe;

public class YSLNBattleDataLogger implements IYSLNDataLogger {

    /**
     * Public so callers can read the result; it is null before battleDidload and after reset.
     */
    public ExerciseDataModel model;

    private DanceCompleteDataModel danceCompleteDataModel;


    private int mDancerCount;
    private int mComboCount;
    private int mPerfectCount;
    private int mGoodCount;
    private int mMissCount;
    private double mDanceScore;
    private boolean mIsDancerQueen;

    private int totalCombo;
    private long courseStartTime;

    /**
     * Gate for onEvent: score events count only between battleDidload and battleWillUnload or
     * reset.
     */
    private boolean isBattleLoad = false;

    public YSLNBattleDataLogger() {
        EventBusManager.register(this);
    }

    @Override
    public void battleDidload() {
        // A new model is created on each load, but the running m-prefixed counters are not cleared
        // here, only in reset.
        isBattleLoad = true;
        model = new ExerciseDataModel();
        // Whole seconds, to match the subtraction in calculateCourseCompleteTime.
        courseStartTime = System.currentTimeMillis() / 1000;
        if (model != null) {
            danceCompleteDataModel = new DanceCompleteDataModel();
            model.danceCompleteInfo = danceCompleteDataModel;

            CourseModel course = YSLNCourseService.getInstance().currentCourse();
            if (course != null && course.danceGroove != null) {
                int twoDancerCount = 0;
                // Example: 20 grooves of which 3 are dancer grooves give totalCombo = 20 + 3 * 9 =
                // 47. Without a course or grooves, totalCombo keeps its earlier value, which is 0
                // after reset.
                for (int i = 0; i < course.danceGroove.size(); i++) {
                    YSJDGrooveModel grooveModel = course.danceGroove.get(i);
                    if (grooveModel != null && grooveModel.isDancer) {
                        twoDancerCount++;
                    }
                }
                // each dancer groove adds 9 extra combos
                totalCombo = course.danceGroove.size() + twoDancerCount * 9;
            }
        }
    }

    @Override
    public void battleWillUnload() {
         isBattleLoad = false;
    }

    public void calculateCourseCompleteTime() {
        if (model != null) {
            long courseEndTime = System.currentTimeMillis() / 1000;
            long courseCompleteTime = courseEndTime - courseStartTime;
            model.courseCompleteTime = courseCompleteTime;
        }
    }

    public void reset() {
        if (model != null) {
            model = null;
        }
        if (danceCompleteDataModel != null) {
            danceCompleteDataModel = null;
        }
        mDancerCount = 0;
        mComboCount = 0;
        mPerfectCount = 0;
        mGoodCount = 0;
        mMissCount = 0;
        mDanceScore = 0.0;
        mIsDancerQueen = false;
        totalCombo = 0;
        courseStartTime = 0;
        isBattleLoad = false;
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        if (danceCompleteDataModel != null && isBattleLoad) {
            // Keeps the highest combo seen, not the latest one.
            if (event.comboCount > mComboCount) {
                mComboCount = event.comboCount;
            }
            if (event.isDancer) {
                mDancerCount++;
            }
            // With totalCombo 47 the threshold is 18.8, so a combo of 19 sets the flag, and it
            // stays set until reset. With totalCombo 0, every event sets it.
            if (event.comboCount >= totalCombo * 0.4) {
                mIsDancerQueen = true;
            }
            // status 1 = perfect, 2 = good, otherwise miss
            if (event.status == 1) {
                mPerfectCount++;
            } else if (event.status == 2) {
                mGoodCount++;
            } else {
                mMissCount++;
            }
            // Totals are copied into the models after every event, so they are current even if the
            // battle ends early.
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
}
