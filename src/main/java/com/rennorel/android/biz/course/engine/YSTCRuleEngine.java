/*
 * Scores a player's pose against timed groove windows and reports each verdict with a sound and an
 * event-bus event. onTimelineProcess stores the playback position and posts a tip shortly before a
 * groove starts. processFrame runs per camera frame and uses that stored time to find the active
 * groove. It checks the frame's skeleton against the pose rules that groove lists, and issues at
 * most one great, good or miss verdict per groove. processFrame only sees the time last passed to
 * onTimelineProcess, and the fields below carry state from frame to frame.
 */
package com.rennorel.android.biz.course.engine;

import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.MotionModel.GrooveModel;
import com.rennorel.android.biz.course.model.MotionModel.PoseRuleModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.components.PoseSDK.SkeletonModel;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.skeleton.OriginalSkeletonModel;

public class YSTCRuleEngine extends MotionRuleEngine implements ITimeline {

    private static final String TAG = "YSTCRuleEngine";

    /**
     * Plays the great, good and miss sounds; the session-finish sound goes through the shared
     * MediaPlayerHelper instead.
     */
    private BizMediaPlayer mediaPlayer = new BizMediaPlayer();

    /**
     * Latest timeline position in milliseconds, compared against groove start and end times
     * multiplied by 1000.
     */
    private long currentTime;

    /**
     * Index in grooveList of the groove last found active; a change of index triggers the
     * per-groove reset in processFrame.
     */
    private int currentGrooveIndex;

    /**
     * Set once a verdict has been issued for the current groove, so no second sound or event
     * follows for it.
     */
    private boolean hasJudged;

    /**
     * Counts frames in the current groove where every listed rule conformed; only a groove change
     * resets it, so it is a running total rather than a strict run.
     */
    private int consecutiveFrames;

    /**
     * Groove id of the last tip posted, which stops the same tip being posted again on every
     * timeline tick.
     */
    private int lastTipGrooveId;

    /**
     * Misses across the whole session; nothing here resets it, so the limit check at three fires
     * once.
     */
    private int missCount;

    public YSTCRuleEngine(MotionModel motionModel) {
        super(motionModel);
    }

    @Override
    public void processFrame(ProxyFrame frame) {
        // Without a model, grooves or rules there is nothing to score, so the frame is dropped
        // before any skeleton is built or posted.
        if (motionModel == null) {
            return;
        }

        if (motionModel.grooveList == null || motionModel.grooveList.size() == 0) {
            return;
        }

        if (motionModel.grooveRuleList == null || motionModel.grooveRuleList.size() == 0) {
            return;
        }

        SkeletonModel skeletonModel = null;

        OriginalSkeletonModel originalModel = frame2OriginalSkeletonModel(frame);

        // The skeleton is posted to listeners whenever conversion gives a model, even if no groove
        // is active.
        if (originalModel != null) {
            skeletonModel = new SkeletonModel(originalModel, motionModel.isPortraitMotion());

            EventBusEvents.OriginalSkeletonModelEvent originalEvent = new EventBusEvents.OriginalSkeletonModelEvent();
            originalEvent.model = originalModel;
            EventBusManager.post(originalEvent);
        }

        GrooveModel grooveModel = null;

        for (int i = 0; i < motionModel.grooveList.size(); i++) {
            grooveModel = motionModel.grooveList.get(i);

            // A groove is active when currentTime lies in (startTime*1000, endTime*1000]; with
            // startTime 2 and endTime 4, times 2001 to 4000 ms match and 2000 does not.
            if (grooveModel != null && currentTime > grooveModel.startTime * 1000
                    && currentTime <= grooveModel.endTime * 1000) {
                // Entering a different groove clears the verdict flag and the frame count, so the
                // new groove is judged from scratch.
                if (currentGrooveIndex != i) {
                    hasJudged = false;
                    consecutiveFrames = 0;
                }

                currentGrooveIndex = i;
                LogHelper.i(TAG, "currentGrooveIndex " + currentGrooveIndex);

                // A groove that lists no rules is never scored.
                if (grooveModel.ruleSerialNumberList == null || grooveModel.ruleSerialNumberList.size() == 0) {
                    break;
                }

                PoseRuleModel poseRuleModel;
                int matchRuleCount = 0;

                for (String ruleSerialNumber : grooveModel.ruleSerialNumberList) {
                    if (TextUtils.isEmpty(ruleSerialNumber)) {
                        continue;
                    }

                    for (int j = 0; j < motionModel.grooveRuleList.size(); j++) {
                        poseRuleModel = motionModel.grooveRuleList.get(j);

                        // Every entry in grooveRuleList with this serial is checked, so one serial
                        // can add more than one match.
                        if (poseRuleModel != null && ruleSerialNumber.equals(poseRuleModel.ruleSerialNumber)) {
                            LogHelper.i(TAG, "poseRuleModel match " + poseRuleModel.ruleSerialNumber);

                            // With no skeleton for this frame, matched rules are skipped and
                            // cannot conform.
                            if (skeletonModel == null) {
                                continue;
                            }

                            boolean conforms = skeletonModel.conformsToPoseRule(poseRuleModel);

                            if (conforms) {
                                LogHelper.i(TAG, "conformsToPoseRule");
                                matchRuleCount++;
                            }
                        }
                    }
                }

                // A frame counts only when the conforming matches equal the size of
                // ruleSerialNumberList, blank entries included; for a groove listing rules A and
                // B, both must conform in the same frame.
                if (matchRuleCount == grooveModel.ruleSerialNumberList.size()) {
                    consecutiveFrames++;
                }

                LogHelper.i(TAG, "consecutiveFrames " + consecutiveFrames);

                if (!hasJudged) {
                    float duration = (grooveModel.endTime - grooveModel.startTime) * 1000;
                    float currentDuration = currentTime - grooveModel.startTime * 1000;

                    LogHelper.i(TAG, "duration " + duration + " currentDuration " + currentDuration);

                    // With a 2000 ms window, a qualifying frame up to 1000 ms in gives great
                    // (status 1), up to 1500 ms gives good (status 2), and past 1500 ms with no
                    // qualifying frame yet gives a miss (status 3).
                    if (currentDuration <= duration / 2) {
                        if (consecutiveFrames >= 1) {
                            mediaPlayer.startByRaw(BizApplication.getInstance(), R.raw.ysca_audio_great);

                            EventBusEvents.TCMotionEvent motionEvent = new EventBusEvents.TCMotionEvent();
                            motionEvent.status = 1;
                            EventBusManager.post(motionEvent);

                            hasJudged = true;
                        }
                    } else if (currentDuration > duration / 2 && currentDuration <= duration * 3 / 4) {
                        if (consecutiveFrames >= 1) {
                            mediaPlayer.startByRaw(BizApplication.getInstance(), R.raw.ysca_audio_good);

                            EventBusEvents.TCMotionEvent motionEvent = new EventBusEvents.TCMotionEvent();
                            motionEvent.status = 2;
                            EventBusManager.post(motionEvent);

                            hasJudged = true;
                        }
                    } else {
                        // In the last quarter a miss is issued only if no frame has matched; if
                        // one has, the groove gets no verdict at all.
                        if (consecutiveFrames < 1) {
                            mediaPlayer.startByRaw(BizApplication.getInstance(), R.raw.ysca_audio_miss);

                            EventBusEvents.TCMotionEvent missEvent = new EventBusEvents.TCMotionEvent();
                            missEvent.status = 3;
                            EventBusManager.post(missEvent);

                            hasJudged = true;

                            missCount++;

                            // The third miss also posts an event with missExceedsMaximum set and
                            // plays the finish sound; the exact comparison keeps later misses from
                            // repeating it.
                            if (missCount == 3) {
                                EventBusEvents.TCMotionEvent event = new EventBusEvents.TCMotionEvent();
                                event.missExceedsMaximum = true;
                                EventBusManager.post(event);

                                LogHelper.i(TAG, "ystc_session_finish");

                                MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), R.raw.ystc_session_finish);
                            }
                        }
                    }
                }

                // Only the first active groove in the list is processed per frame.
                break;
            }
        }
    }

    @Override
    public void onTimelineProcess(long currentTime, long duration) {
        this.currentTime = currentTime;

        // Tips are posted for grooves starting less than 1000 ms ahead; with startTime 5, a time
        // of 4200 ms (800 ms ahead) qualifies while 4000 ms does not.
        if (motionModel.grooveList != null) {
            for (GrooveModel grooveModel : motionModel.grooveList) {
                if (grooveModel.startTime * 1000 > this.currentTime && (grooveModel.startTime * 1000 - this.currentTime) < 1000) {
                    LogHelper.i(TAG, "match " + grooveModel.grooveId);

                    // Returning on a repeat also ends the scan, so later grooves are not checked
                    // on this tick.
                    if (lastTipGrooveId == grooveModel.grooveId) {
                        return;
                    }

                    lastTipGrooveId = grooveModel.grooveId;

                    EventBusEvents.TCTipsEvent event = new EventBusEvents.TCTipsEvent();
                    event.tips = grooveModel.tip;
                    EventBusManager.post(event);
                }
            }
        }
    }

    @Override
    public void onTimelineComplete() {

    }
}
