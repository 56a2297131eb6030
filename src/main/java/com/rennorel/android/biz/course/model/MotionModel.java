/*
 * Holds one motion within a course: its video and audio cues, pose rules over body keypoints,
 * floaters, grooves, timing, counters and scene-skip flags. An optional MaskLayerModel supplies
 * the lock images, the standard rectangle, screen and head orientation and the dynamic-lock flag.
 * Each of those getters falls back to an empty string, null, 0 or false when no mask is set. The
 * nested static classes are the serializable parts held by the fields and lists above.
 */
package com.rennorel.android.biz.course.model;

import android.graphics.RectF;

import com.rennorel.android.biz.coach.model.VideoModel;
import com.rennorel.android.common.CommonFactory;

import java.io.Serializable;
import java.util.List;

public class MotionModel implements Serializable {
    public static final int MOTION_STYLE_NORMAL = 1;
    public static final int MOTION_STYLE_TC = 2;

    public int motionId;
    public String motionSerialNumber;

    public VideoModel video;
    public String description;
    public String motionName;
    public int motionType;
    public int difficulty;
    public boolean isExpand; //是否展开
    public int isLocked;
    public List<String> resourceUrlList;//动作包所有资源集合
    public AudioModel startAudio;
    public AudioModel videoStartAudio;
    public AudioModel motionBgm;
    public List<GrooveModel> grooveList;
    public TooFastAudioBean tooFastAudio;
    public TooSlowAudioBean tooSlowAudio;
    public List<FloaterModel> floaterList;
    public List<FloaterModel> originFloaterList; //本地源数据

    public String binaryVideoUrl;
    public List<PoseRuleModel> ruleList;
    public List<PoseRuleModel> grooveRuleList;

    public String videoName;
    public float oneRoundDuration;
    public float trainingIntensity;
    public int roundCount;
    public int completeCount;
    public double holdingTime;
    public double countdownLeft;
    public double countdownHasGone;

    public float motionCountdown; // 单动作倒计时


    public float motionStartTime; // 动作开始时间
    public float motionFinishTime; // 动作结束时间

    public float exerciseStartTime; // 练习开始时间  补充一下，TC 导入音源时候 标记的开始点。 仅TC课程使用

    public int videoCountdown;

    public boolean goalAchievedExit;
    public int exitCountdown;
    public String startTTS;
    public String positionLockTTS;
    public String tooFastTTS;
    public String tooSlowTTS;
    public double tooFastInterval;
    public double tooSlowInterval;

    public List<Integer> trainingBodyRegion;
    public List<Integer> trainingType;

    public String tooFastDanmaku;
    public String tooSlowDanmaku; // 关键词，跳舞中会有一个说话的字幕

    public int imageId;
    public int seq; //排池号
    public ImageModel image; // 封面图片，跳舞，全屏的封面图
    public MaskLayerModel maskLayer;
    public int motionStyle;       // 课程类型 1是我们平常的课，2是陪练课 ,5,是尬舞机的课程


    public boolean skipAnimationScene;
    public boolean skipMotionScene;
    public Object latchedRange;
    public String latchedType;
    public boolean skipPositionLockScene;
    public boolean skipPuttingPatternScene;
    public boolean showInCourse;
    public boolean showInChallenge;
    /**
     * Read by getScreenOrientation only when maskLayer is null; there, any nonzero value counts as
     * portrait.
     */
    public int screen = 1;
    public boolean isFinished = true;

    /**
     * Returns an empty string when either the mask layer or its locked image is missing. Otherwise
     * it returns the image's url as stored, which may itself be null.
     */
    public String getLockedImgUrl() {
        return maskLayer == null ? "" : (maskLayer.lockedImg == null ? "" : maskLayer.lockedImg.url);
    }

    public String getUnlockedImgUrl() {
        return maskLayer == null ? "" : (maskLayer.unlockedImg == null ? "" : maskLayer.unlockedImg.url);
    }

    /**
     * Returns null without a mask layer. Otherwise it turns the mask's origin and size into edges
     * and multiplies each by the camera scale. Example: originX 100, width 200 and scale 0.5 give
     * left 50 and right 150.
     */
    public RectF getStandardRect() {
        if (maskLayer == null) return null;
        RectF rect = new RectF();
        rect.top = maskLayer.originY*CommonFactory.getCameraScale();
        rect.left = maskLayer.originX*CommonFactory.getCameraScale();
        rect.right = (maskLayer.originX + maskLayer.width)*CommonFactory.getCameraScale();
        rect.bottom = (maskLayer.originY + maskLayer.height)*CommonFactory.getCameraScale();
        return rect;
    }


    /**
     * @return 屏幕方向，1 表示竖屏，0 表示横屏
     * 有 maskLayer 时取 screenTowards，否则取 screen
     **/
    public int getScreenOrientation() {
        // Without a mask, screen 0 gives 0 and any other value gives 1. With a mask, only
        // screenTowards 1 gives 1, so a value such as 2 counts as landscape.
        if (maskLayer == null) return screen != 0 ? 1 : 0;
        return maskLayer.screenTowards == 1 ? 1 : 0;
    }
    public boolean isPortraitMotion() {
        return getScreenOrientation() == 1;
    }
    /**
     *
     * @return
     * 1 上
     * 2 左
     * 3 右
     */
    public int getHeadOrientation() {
        // 0 is returned when there is no mask, a value outside the HEAD_ORIENTATION_* constants.
        // Otherwise headTowards is passed through unchecked.
        if (maskLayer == null) return 0;
        return maskLayer.headTowards;
    }


    /**
     * @return 动态锁定设置
     */
    public boolean isEnableDynamicLock() {
        // False whenever no mask layer is set, whatever the motion otherwise holds.
        return maskLayer != null && maskLayer.enableDynamicLock;
    }


    public boolean owned;



    /**
     * A timed span of the motion from startTime to endTime, naming its applicable rules by serial
     * number.
     */
    public static class GrooveModel implements Serializable{
        //如果grooveId=0，那么tip有值，否则tip=""
        public int grooveId;
        public String tip; // 关键帧配上提示语

        public float startTime;
        public float endTime;
        public List<String> ruleSerialNumberList;

    }

    /**
     * TooSlowAudioBean and TooFastAudioBean have identical fields but are separate classes, so one
     * cannot be assigned where the other is expected.
     */
    public static class TooSlowAudioBean implements Serializable {
        public int audioId;
        public String ttsText;
        public int audioType;
        public String audioFileName;
        public String ossFileId;

    }

    public static class TooFastAudioBean implements Serializable {
        public int audioId;
        public String ttsText;
        public int audioType;
        public String audioFileName;
        public String ossFileId;


    }

    /**
     * Used both in the motion's floater lists and inside a PoseRuleModel. lastTouchTS is a plain
     * mutable field that is serialized with the rest.
     */
    public static class FloaterModel implements Serializable {
        public int floaterId;
        public int floaterType;
        public boolean floatSelfAdaption;
        public double minInterval;
        public long lastTouchTS; // 上一次touch的时间
        public RangeModel positionRange;
        public int soundType;
    }

    //关键点之间的约束条件
    public static class PoseRuleModel implements Serializable{
        public int motionId;
        public String ruleSerialNumber;
        public int poseRuleId;
        public int index1;
        public int index2;
        public int index3;
        public int index4;
        public double threshold;
        public int operator;
        public int ruleType;
        public String ruleTTS;
        public Object modifyUser;
        public int ruleRangeId;
        public Object description;
        public Object ts;
        public int poseRuleType;
        public String poseRuleDanmaku;
        public int modifyUserId;

        public RangeModel ruleRange; //TC 使用
        public AudioModel ruleAudio; //TC 使用
        public FloaterModel floater;
        /**
         * Builds a readable text from ruleType. Type 0 is the angle between lines index1–index2
         * and index3–index4; types 1 and 2 are the x or y difference of two points; type 3 is a
         * point in range; types 4 and 5 are a line's angle to the x or y axis. threshold is never
         * included, and any other ruleType yields an empty string. Example: ruleType 1, operator
         * 0, index1 5, index2 9 gives "两点x差值 大于 点1:5 点2:9".
         */
        public String getRuleDescription() {
            String description = "";
            if (ruleType == 0) {
                description = "两线角度 " + getOperatorDescription() + " 线1:" + index1 + "---" + index2 + " 线2:" + index3 + "---" + index4;
            } else if (ruleType == 1) {
                description = "两点x差值 " + getOperatorDescription() + " 点1:" + index1 + " 点2:" + index2;
            } else if (ruleType == 2) {
                description = "两点y差值 " + getOperatorDescription() + " 点1:" + index1 + " 点2:" + index2;
            } else if (ruleType == 3) {
                description = "点在范围内 点1:" + index1;
            } else if (ruleType == 4) {
                description = "线1跟x轴夹角 " + getOperatorDescription() + " 线1:" + index1 + "---" + index2;
            } else if (ruleType == 5) {
                description = "线1跟y轴夹角 " + getOperatorDescription() + " 线1:" + index1 + "---" + index2;
            }
            return description;
        }

        /**
         * Operator 0, 1 and 2 map to greater than, less than and equal; any other value falls back
         * to the text "异常".
         */
        private String getOperatorDescription() {
            String operatorDescription = "异常";
            if (operator == 0) {
                operatorDescription = "大于";
            } else if (operator == 1) {
                operatorDescription = "小于";
            } else if (operator == 2) {
                operatorDescription = "等于";
            }
            return operatorDescription;
        }
    }


    /**
     * The mask rectangle is given in unscaled units as origin plus width and height;
     * getStandardRect applies the camera scale.
     */
    public static class MaskLayerModel implements Serializable {
        // 判断屏幕 方向
        // 1 竖屏 0 横 屏幕
        public int screenTowards;
        public int height;

        public int headTowards; // 头的方向
        /**
         * Named values for headTowards, as returned by getHeadOrientation.
         */
        public static final int HEAD_ORIENTATION_UP = 1;
        public static final int HEAD_ORIENTATION_LEFT = 2;
        public static final int HEAD_ORIENTATION_RIGHT = 3;


        public int width;
        public int originY;
        public int originX;


        public int standardFrame6x;
        public int standardFrame6y;
        public int standardFrame9x;
        public int standardFrame9y;
        public int standardFrame12x;
        public int standardFrame12y;
        public int standardFrame13x;
        public int standardFrame13y;
        public boolean enableDynamicLock;
        public ImageModel lockedImg;
        public ImageModel unlockedImg;

    }

}
