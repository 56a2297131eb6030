/*
 * Payload classes for events, one nested static class per message type, so the class itself tells
 * receivers which event happened. Public fields carry the data that the sender sets before
 * posting. Classes with no fields act as signals whose type is their whole meaning. Unset fields
 * keep Java defaults (null, 0, false) unless an initializer gives another value. YSJDScoreEvent is
 * the only class with behaviour, a toString for display.
 */
package com.rennorel.android.common;

import android.graphics.RectF;

import com.rennorel.android.biz.coach.model.EnrollPopupModel;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.WSDanceScoreModel;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseStateInfo;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.PhysicalInfoModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.skeleton.OriginalSkeletonModel;
import com.rennorel.android.thirdparty.wechat.WechatUserInfoModel;

import java.util.HashMap;
import java.util.List;

public class EventBusEvents {
    /**
     * One scored dance step: its score, a rating status and the running combo count.
     */
    public static class YSJDScoreEvent {
        public double score;
        public int status; // 1 perfect, 2 good, 3 miss
        public int comboCount;
        public boolean isDancer = false;

        /**
         * These constants are the values the status field is expected to hold; toString turns them
         * into text.
         */
        public final static int STATUS_PERFECT = 1;
        public final static int STATUS_GOOD = 2;
        public final static int STATUS_MISS = 3;

        @Override
        public String toString() {
            // Any status other than 1 or 2, including the default 0, prints as "MISS".
            String x = status == STATUS_PERFECT ? "PERFECT" :
                    (status == STATUS_GOOD ? "GOOD" : "MISS");
            // The score is truncated, not rounded: 87.9 prints as "score=87".
            return x + "\nscore=" + (int) score + "\n" + "combo=" + comboCount;
        }
    }

    public static class IsExaminationPlayVideo {
        public boolean isPlayVideo = false;
    }

    public static class TCTipsEvent{
        public String tips;
    }


    public static class UpdateFloaterEvent {

    }

    public static class EnterMotionAnimationSceneEvent{

    }

    /**
     * courseResultMap stays null unless the sender fills it, so receivers should check it before
     * reading.
     */
    public static class WuKongCompleteEvent {
        public HashMap<String,String> courseResultMap;
        public boolean isFinished;
    }


    public static class AlipayEvent {
        public String resultInfo;
        public String resultStatus;
    }

    public static class GoChooseCourse {

    }

    public static class RecordIconEvent {
        public boolean isDancer = false;
        public float scale;
    }

    public static class MirrorSwitch {

    }

    public static class BgmSwitch {

    }

    /**
     * Result of checking one pose rule: the rule, the joint it read, the measured value and
     * whether that value conformed.
     */
    public static class RuleCheckEvent {

        public MotionModel.PoseRuleModel poseRuleModel;
        public OriginalSkeletonJointModel currentPoint;
        public double currentValue;
        public boolean conform;
    }

    public static class CourseDidLoadEvent {
    }

    public static class StartPhysical {
    }

    public static class BodyDataCompleteEvent {
        public PhysicalInfoModel infoModel;
    }

    public static class MotionWillUnload {

    }

    /**
     * Uses the same 1/2/3 numbering as YSJDScoreEvent, but its constants are separate and toString
     * is not overridden.
     */
    public static class TCMotionEvent {
        public int status; //1 nb, 2 ok, 3 miss
        public final static int STATUS_NB = 1;
        public final static int STATUS_OK = 2;
        public final static int STATUS_MISS = 3;
        public boolean missExceedsMaximum;
    }

    public static class NoticeTooFastOrTooSlowEvent {
        public MotionModel motionModel;
        public int type;
    }

    public static class ShowMessageRedDotEvent {
        public boolean showDotAboutMessage = false;
    }

    public static class ExitCourseReportEvent {
    }

    public static class MotionResumeEvent {

    }

    public static class MotionPauseEvent {

    }

    public static class YSJDMenuAddDance{

    }

    public static class YSJDUpdateMenu{

    }
    /**
     * rectF is null unless the sender sets it.
     */
    public static class StandardRectEvent {
        public RectF rectF;
    }

    public static class YSJDDeatilCreateMenu {

    }

    public static class YSLNGameStart {
        public CourseModel courseModel;
    }

    public static class MirrorVideoEvent {
        public boolean isMirror = false;
    }

    public static class YSLNGameFinish {
    }

    public static class YSLNCourseChanged {
        public CourseModel courseModel;
    }

    public static class YSLNRecieveErrCode {
        public String errCode;
    }

    public static class YSLNFinishPage {
        public String pageName;
    }

    public static class YSLNPlayerRoomStatus {
        public List<LoginModel> players;
    }

    public static class VideoPlayerStateEvent {
        public int status;
    }

    /**
     * A newly created event reports failure (success false) while dynamic lock stays enabled
     * (true) unless the sender changes them.
     */
    public static class PositionEngineEvent {
        public boolean success = false;

        public boolean enableDynamicLock = true;

    }

    /**
     * Pairs a skeleton with the user's bounding rectangle; both are null until the sender sets
     * them.
     */
    public static class OriginalSkeletonModelEvent {
        public OriginalSkeletonModel model;

        public RectF userRect;
    }

    public static class GoToMotionPageEvent {

    }


    /**
     * percent and status both default to 0.
     */
    public static class DownLoadEvent {
        public int percent;
        public int status;
    }

    public static class ScheduleDetailApplyClick {
        public int curScheduleId;
    }

    public static class YSJDPaySuccessEvent {
        public int entrance;
        public ProductModel productModel;
        public String coachName;
    }

    public static class PaySuccessEvent {
        public String alertTip;
        public String coachName;
        public EnrollPopupModel enrollPopupModel;
    }

    public static class LoadingEvent {

        public boolean isLoading;

    }

    public static class YSXJFinishPageEvent {
        public String className;
    }

    public static class RefreshRecodeWeight {
        public UserBodyDataModel userBodyDataModel;
    }

    public static class ToDanceHomePage {
    }

    public static class YSXJHttpException {
        public String errorStr;
    }

    public static class YSXJWebsocketException {
        /**
         * Carries the caught Exception object itself rather than only its message.
         */
        public Exception ex;
    }

    public static class WXPayEvent {
        public int errCode;

    }

    public static class ShowYSLNDialogEvent {
        public String url;

    }

    public static class ShowYSXJDialogEvent {
        public String url;

    }

    public static class YSBSLoadingEvent {
        public boolean isLoading;
    }

    public static class UserInfoUpdateEvent {
    }

    public static class Jump2SlimPlanTabEvent {
    }

    public static class ContinueEvent {
    }

    public static class HoldingTimeChangedEvent {
        public long holdingTime;

    }

    public static class FloaterRoundCountCompleteEvent {

    }

    public static class FloaterTouchCountChangedEvent {

        public int roundTimes;
    }

    public static class HoldingRuleStopTimer {

    }

    public static class HoldingRuleStartTimerEvent {

    }

    public static class TriggerRuleOccuredEvent {
        public MotionModel.PoseRuleModel ruleModel;
    }

    /**
     * The phone number, whether the send comes from verification, and a time stored as a long in
     * milliseconds.
     */
    public static class SendCode {
        public String phoneNum;
        public boolean isFromVerification;
        public long lastSendMs;

    }

    public static class BackSendCode {

    }

    public static class DanceHomePageRefresh {

    }

    public static class YSXJDanceScoreEvent {
        public WSDanceScoreModel scoreModel;
    }

    public static class FloaterTouchedEvent {
        public MotionModel.FloaterModel model;
    }

    public static class GetWechatUserInfoSuccessEvent {
        public WechatUserInfoModel model;
    }

    public static class YSXJCourseStateInfoEvent {
        public YSXJCourseStateInfo info;
    }

    public static class LogoutEventNow {

    }

    public static class LogoutEvent {

    }

    public static class LoginSuccessEvent {

    }

    public static class JumpToUserCenterEvent {
        public String behavior;
    }

}
