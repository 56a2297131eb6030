/*
 * Serializable data holder for one course: its media, teacher, audio and motion lists, durations,
 * per-stage motion counts, schedule state, ownership and training flags. All fields are public and
 * mutable, and nothing here validates them. The kind of course lives in the int courseStyle, and
 * each is* predicate compares it against one fixed value. Every new instance starts nullAngles as
 * a two-element list of zeros.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.coach.model.VideoModel;
import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable reaches into every non-null field, so the referenced types (ImageModel, VideoModel,
 * TeacherModel, AudioModel, MotionModel, LoginModel, YSJDGrooveModel) must also be Serializable or
 * writing the object fails.
 */
public class CourseModel implements Serializable {
    /**
     * Only styles 2 and 3 have named constants; the other predicates below compare courseStyle
     * with bare literals.
     */
    public static final int COURSE_STYLE_ACCOMPANY = 2;
    public static final int COURSE_STYLE_TC = 3;

    public int imageId;

    public ImageModel image;
    public VideoModel courseVideo;
    public VideoModel coursePreviewVideo;
    public VideoModel portraitCourseVideo;


    /**
     * 当前日期的课程序号，指初次创建计划时每一天的第几节课
     */
    public int seqInCurrentDay;

    public int difficulty;
    public int sourceType;
    public int videoCoordinateOffset;//偏移坐标的情况 0:不偏移 1:左上角 2:右上角 3: 左下角  4: 右下角 的四种偏移
    public String subtitle;
    public String description;

    public boolean hasGif;

    /**
     * 0：正在进行
     * 4：已完成
     * 5：撤销
     */
    public int scheduleStatus;

    public int scheduleId;

    public int danceStatus;//舞曲状态 1,正常 不校验状态

    public TeacherModel teacher;
    public List<AudioModel> audioList; //这节课所有的音频: BGM, 提示音等
    public List<MotionModel> motionList; //这节课所有的动作列表

    public List<String> resourceUrlList;//课程包所有资源集合


    public int courseId;
    /**
     * Read by the is* predicates, which test 1, 2, 3, 4, 5, 6 and 7 respectively. Any one value
     * matches at most one predicate, and a value outside 1 to 7 matches none.
     */
    public int courseStyle;

    public int userCourseId;
    public String courseName;
    public String courseSerialNumber;

    public int teacherId;

    public LoginModel uploader;
    public int uploaderId;


    /**
     * 课程时长（简称总时长）：这节课虽有动作的总时长。
     * 如果分上半身和下半身：就含5分钟上半身，5分钟，总时长为10分钟。
     */
    public int courseDuration;
    /**
     * 练习时长：练习过程中，真正有动作的时间
     */
    public int danceDuration;

    /**
     * 如果对应motion.courseStage有3阶段(热身，核心，恢复)
     * 是这样一个结构
     * courseStageIntro [{
     * motionCount: 41,
     * courseStageId: 1,
     * courseStageName: "热身"
     * }, {
     * motionCount: 43,
     * courseStageId: 3,
     * courseStageName: "核心"
     * }, {
     * motionCount: 29,
     * courseStageId: 2,
     * courseStageName: "恢复"
     * }
     * ]
     */
    public List<CourseStage> courseStageList;

    /**
     * One entry of courseStageList. motionCount is held as a String, so it must be parsed before
     * any arithmetic.
     */
    public static class CourseStage implements Serializable {
        public String motionCount;
        public int courseStageId;
        public String courseStageName;
    }

    /**
     * 标记是不是该用户此课程最后拍摄的视频
     */
    public boolean recordVideo;

    /**
     * 该课程下所有动作总消耗的卡路里
     */
    public double consumedCalories;
    /**
     * 该课程完成的人数
     */
    public int completeNumber;

    /**
     * 是否拥有该课程
     */
    public boolean owned;


    /**
     * 是否锁定
     */
    public int isLocked;

    /**
     * 当天第几次练习，从0开始。 主要针对舞蹈训练课程会重复选课当天会出现多次，舞蹈训练的状态中的上半身、下半身的状态都会放在序列码中
     */
    public int dateSeq;

    public boolean isWuKong() {
        return courseStyle == 4;
    }

    public boolean isVideoDiscipline() {
        return courseStyle == 6;
    }

    public boolean isAccompany() { // 陪练课
        return courseStyle == COURSE_STYLE_ACCOMPANY;
    }

    public boolean isAIDiscipline() {
        return courseStyle == 1;
    }

    public boolean isTC() { // 新陪练课
        return courseStyle == COURSE_STYLE_TC;
    }

    public boolean isTaskDance() {
        return courseStyle == 7;
    }

    /**
     * 是否是体验课
     */
    public boolean isExperience;

    public boolean isWLQK() {
        return courseStyle == 5;
    }

    /**
     * Capacity 2 is only the starting size hint; the initializer below adds two 0.0 entries, and
     * the list can still grow past that.
     */
    public List<Double> nullAngles = new ArrayList<>(2);

    {
        // This instance initializer runs for each new object before any constructor body, so a
        // fresh instance always holds [0.0, 0.0].
        nullAngles.add(0d);
        nullAngles.add(0d);
    }

    public double maxScore;

    public int screen = 1;// 默认横屏

    public String courseNoReachTip;

    public long startDate;
    /**
     * Sampled frames, each with angles and a relative capture time; see YSJDGrooveModel for their
     * locally tracked best score.
     */
    public List<YSJDGrooveModel> danceGroove;

    public boolean pkDance;

    /**
     * 是否为会员课
     */
    public boolean vipCourse;

    /**
     * 是否可以训练 true:可以训练 false:无法训练
     */
    public boolean canTrain;
}
