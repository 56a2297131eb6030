/*
 * Holds the string keys and values used for GrowingIO analytics: event IDs, user field names,
 * event parameter names and fixed parameter values. The class holds only constants. GIOManager in
 * this package sends events through the GrowingIO SDK and picks the usingPattern and isContinuous
 * values from these constants. Event ID values follow a client_<page>_<item> scheme, and the
 * existing comments mark the _sw suffix as an exposure and _ck as a click. The string, not the
 * Java field name, is what gets reported, so renaming a field changes nothing sent, but editing a
 * string changes the name recorded.
 */
package com.rennorel.android.thirdparty.growingio;

/**
 * @Description: 数据打点上报常量
 */
public class GIOConstants {

    // App级别的事件
    public static final String EVENT_ID_CLIENT_REGISTER_SUCCEEDED = "client_register_succeeded";//用户注册成功
    public static final String EVENT_ID_CLIENT_BUY_DANCEVIP = "client_buy_dancevip"; //购买舞动畅享卡

    //舞动页面事件
    public static final String EVENT_ID_CLIENT_DANCEMENUPAGE = "client_dancemenupage_sw";//舞单浏览页(舞单菜单页曝光)
    /**
     * Menu and detail page exposures share a pattern. A prefix filter on client_dancedetailpage_
     * matches this ID, the choosingpattern exposure and the download exposure below, because all
     * three values start with it.
     */
    public static final String EVENT_ID_CLIENT_DANCEDETAILPAGE = "client_dancedetailpage_sw";//舞单浏览页(舞单详情页曝光)
    public static final String EVENT_ID_CLIENT_DANCEDETAILPAGE_CHOOSINGPATTERN = "client_dancedetailpage_choosingpattern_sw";//舞单浏览页(舞单详情页>选择模式曝光)

    public static final String EVENT_ID_CLIENT_DANCEDETAILPAGE_DOWNLOAD = "client_dancedetailpage_download_sw";//舞单下载页曝光

    /**
     * Start, fail and success are three independent IDs with no _sw or _ck suffix. Nothing in this
     * class ties a fail or success to its start, so any pairing depends on the callers.
     */
    public static final String EVENT_ID_CLIENT_DANCEPAGE_DOWNLOAD_START = "client_dancepage_download_start";//舞单下载-开始下载
    public static final String EVENT_ID_CLIENT_DANCEPAGE_DOWNLOAD_FAIL = "client_dancepage_download_fail";//舞单下载-下载失败
    public static final String EVENT_ID_CLIENT_DANCEPAGE_DOWNLOAD_SUCCESS = "client_dancepage_download_success";//舞单下载-下载成功

    /**
     * Playback IDs. rebuff, firstframe and exit below also share the client_dancepage_ prefix and,
     * like these two, have no _sw or _ck suffix.
     */
    public static final String EVENT_ID_CLIENT_DANCEPAGE_PLAYER_FAIL = "client_dancepage_player_fail";//播放失败
    public static final String EVENT_ID_CLIENT_DANCEPAGE_URL_ERROR = "client_dancepage_url_error";//播放异常卡顿-URL出错
    public static final String EVENT_ID_CLIENT_DANCEPAGE_REBUFF = "client_dancepage_rebuff";
    public static final String EVENT_ID_CLIENT_DANCEPAGE_FIRSTFRAME = "client_dancepage_firstframe";
    public static final String EVENT_ID_CLIENT_DANCEPAGE_EXIT = "client_dancepage_exit";

    //rookie页面事件
    public static final String EVENT_ID_CLIENT_ROOKIE_LOCKED_SW = "client_rookie_locked_sw";//锁屏曝光
    /**
     * The rookie, maincourse and physicaltest groups repeat the locked, putphone,
     * videoexplanation, motion and more exposures with only the page segment changed. For example,
     * client_rookie_putphone_sw becomes client_maincourse_putphone_sw.
     */
    public static final String EVENT_ID_CLIENT_ROOKIE_PUTPHONE_SW = "client_rookie_putphone_sw";//放好手机曝光
    public static final String EVENT_ID_CLIENT_ROOKIE_VIDEOEXPLANATION_SW = "client_rookie_videoexplanation_sw";//视频讲解曝光
    public static final String EVENT_ID_CLIENT_ROOKIE_MOTION_SW = "client_rookie_motion_sw";//动作相关曝光
    public static final String EVENT_ID_CLIENT_ROOKIE_MORE_SW = "client_rookie_more_sw";//互动功能曝光
    public static final String EVENT_ID_CLIENT_ROOKIE_MORE__CLOSEBTN_CK = "client_rookie_more__closebtn_ck";//互动功能关闭按钮点击
    public static final String EVENT_ID_CLIENT_ROOKIE_MORE__CONTINUEBTN_CK = "client_rookie_more__continuebtn_ck";//互动功能继续按钮点击
    /**
     * Each rookie exercise is a start/finish pair (jumping, jab, quietsquat). These IDs carry no
     * suffix, unlike the exposures above them.
     */
    public static final String EVENT_ID_CLIENT_ROOKIE_STARTJUMPING = "client_rookie_startjumping";//开始深蹲跳动作
    public static final String EVENT_ID_CLIENT_ROOKIE_FINISHJUMPING = "client_rookie_finishjumping";//深蹲跳动作完成
    public static final String EVENT_ID_CLIENT_ROOKIE_STARTJAB = "client_rookie_startjab";//开始平推摆肩动作
    public static final String EVENT_ID_CLIENT_ROOKIE_FINISHJAB = "client_rookie_finishjab";//平推摆肩动作完成
    public static final String EVENT_ID_CLIENT_ROOKIE_STARTQUIETSQUAT = "client_rookie_startquietsquat";//开始专注静蹲动作
    public static final String EVENT_ID_CLIENT_ROOKIE_FINISHQUIETSQUAT = "client_rookie_finishquietsquat";//专注静蹲动作完成
    public static final String EVENT_ID_CLIENT_ROOKIE_COMPLETE = "client_rookie_complete";//新手房训练完成

    //maincourse页面事件
    public static final String EVENT_ID_CLIENT_MAINCOURSE_LOCKED_SW = "client_maincourse_locked_sw";//锁屏曝光
    public static final String EVENT_ID_CLIENT_MAINCOURSE_PUTPHONE_SW = "client_maincourse_putphone_sw";//放好手机曝光
    public static final String EVENT_ID_CLIENT_MAINCOURSE_VIDEOEXPLANATION_SW = "client_maincourse_videoexplanation_sw";//视频讲解曝光
    public static final String EVENT_ID_CLIENT_MAINCOURSE_MOTION_SW = "client_maincourse_motion_sw";//动作相关曝光
    public static final String EVENT_ID_CLIENT_MAINCOURSE_MORE_SW = "client_maincourse_more_sw";//互动功能曝光
    public static final String EVENT_ID_CLIENT_MAINCOURSE_MORE_CLOSEBTN_CK = "client_maincourse_more_closebtn_ck";//互动功能关闭按钮点击
    public static final String EVENT_ID_CLIENT_MAINCOURSE_MORE_CONTINUEBTN_CK = "client_maincourse_more_continuebtn_ck";//互动功能继续按钮点击
    /**
     * Among the more-panel clicks in this class, only maincourse has a nextbtn ID. The rookie,
     * physicaltest and justdance groups define just close and continue.
     */
    public static final String EVENT_ID_CLIENT_MAINCOURSE_MORE_NEXTBTN_CK = "client_maincourse_more_nextbtn_ck";//互动功能下一课按钮点击
    public static final String EVENT_ID_CLIENT_MAINCOURSE_COMPLETE = "client_maincourse_complete";//主课完成

    //ronan页面事件
    public static final String EVENT_ID_CLIENT_RONAN_STARTPK = "client_ronan_startpk";//开始对战
    /**
     * Start/finish pair for the ronan page. No exposure or click IDs are defined for it here.
     */
    public static final String EVENT_ID_CLIENT_RONAN_FINISHPK = "client_ronan_finishpk";//完成对战

    //calendar页面事件
    public static final String EVENT_ID_CLIENT_CALENDAR_DAY_LOCKED_SW = "client_calendar_day_locked_sw";//日历锁定日期曝光

    //physicaltest页面事件
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_LOCKED_SW = "client_physicaltest_locked_sw";//锁屏曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_PUTPHONE_SW = "client_physicaltest_putphone_sw";//放好手机曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_VIDEOEXPLANATION_SW = "client_physicaltest_videoexplanation_sw";//视频讲解曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_MOTION_SW = "client_physicaltest_motion_sw";//动作相关曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_MORE_SW = "client_physicaltest_more_sw";//互动功能曝光
    /**
     * These two drop the more segment used by the other pages' panel clicks. The value is
     * client_physicaltest_closebtn_ck, not client_physicaltest_more_closebtn_ck, so a filter on
     * client_physicaltest_more_ matches only the more exposure.
     */
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_CLOSEBTN_CK = "client_physicaltest_closebtn_ck";//关闭按钮点击
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_CONTINUEBTN_CK = "client_physicaltest_continuebtn_ck";//开始测试点击
    /**
     * Three exercise start/finish pairs follow (pusup, squat, crunch), in the same form as the
     * rookie pairs.
     */
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_STARTPUSUP = "client_physicaltest_startpusup";//开始俯卧撑
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_FINISHPUSUP = "client_physicaltest_finishpusup";//俯卧撑完成
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_STARTSQUAT = "client_physicaltest_startsquat";//开始深蹲
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_FINISHSQUAT = "client_physicaltest_finishsquat";//深蹲完成
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_STARTCRUNCH = "client_physicaltest_startcrunch";//开始收腹
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_FINISHCRUNCH = "client_physicaltest_finishcrunch";//收腹完成
    /**
     * All three refinedata exposures share the client_physicaltest_refinedata_ prefix, ahead of
     * the final client_physicaltest_complete.
     */
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_REFINEDATA_CURRENTDATA_SW = "client_physicaltest_refinedata_currentdata_sw";//科学测试数据曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_REFINEDATA_TRAININGTARGET_SW = "client_physicaltest_refinedata_trainingtarget_sw";//训练目标曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_REFINEDATA_TARGETWEIGHTDATA_SW = "client_physicaltest_refinedata_targetweightdata_sw";//目标体重数据曝光
    public static final String EVENT_ID_CLIENT_PHYSICALTEST_COMPLETE = "client_physicaltest_complete";//测试页面完成

    //"Customizeplan”页面事件
    public static final String EVENT_ID_CLIENT_CUSTOMIZEPLAN_QUESTIONNAIRE_END = "client_customizeplan_questionnaire_end";//点击开启个性化课表

    //justdance页面事件
    public static final String EVENT_ID_CLIENT_JUSTDANCE_TAB_CK = "client_justdance_tab_ck";//点击tab栏

    /**
     * The justdance group defines motion, putphone and more exposures but no locked or
     * videoexplanation exposure. The begin, screenmirror, offlinedance and complete IDs appear
     * only in this group.
     */
    public static final String EVENT_ID_CLIENT_JUSTDANCE_BEGIN = "client_justdance_begin";//进入舞动课程详情

    public static final String EVENT_ID_CLIENT_JUSTDANCE_MOTION_SW = "client_justdance_motion_sw";//骨骼图曝光
    public static final String EVENT_ID_CLIENT_JUSTDANCE_PUTPHONE_SW = "client_justdance_putphone_sw";//放好手机曝光
    public static final String EVENT_ID_CLIENT_JUSTDANCE_MORE_SW = "client_justdance_more_sw";//互动功能曝光
    /**
     * Close and continue clicks on the justdance more panel. They have the same shape as the
     * maincourse pair, without its nextbtn.
     */
    public static final String EVENT_ID_CLIENT_JUSTDANCE_MORE_CLOSEBTN_CK = "client_justdance_more_closebtn_ck";
    public static final String EVENT_ID_CLIENT_JUSTDANCE_MORE_CONTINUEBTN_CK = "client_justdance_more_continuebtn_ck";
    public static final String EVENT_ID_CLIENT_JUSTDANCE_SCREENMIRROR_STEPTEACH_SW = "client_justdance_screenmirror_stepteach_sw";//投屏引导页出现
    public static final String EVENT_ID_CLIENT_JUSTDANCE_OFFLINEDANCE_BOTTOMBTN_CK = "client_justdance_offlinedance_bottombtn_ck";//点击立即练舞按钮
    public static final String EVENT_ID_CLIENT_JUSTDANCE_COMPLETE_SW = "client_justdance_complete_sw";//结束练舞页出现
    public static final String EVENT_ID_CLIENT_JUSTDANCE_SHARE_ACTIVITY_SW = "client_justdance_share_activity_sw";//分享赢取奖品活动入口曝光

    /**
     * Sits apart from the stepteach exposure above but shares its client_justdance_screenmirror_
     * prefix.
     */
    public static final String EVENT_ID_CLIENT_JUSTDANCE_SCREENMIRROR_SUCCESS_SW = "client_justdance_screenmirror_success_sw";//投屏成功引导页出现

    //投屏退出页面
    public static final String EVENT_ID_CLIENT_SCREENMIRROR_QUITREASON_SW = "client_screenmirror_quitreason_sw";//弹出退出页面		弹出即触发
    /**
     * The quit-reason dialog has screenmirror and phonedance variants with matching sw,
     * reasonbtn_ck and closebtn_ck IDs. The screenmirror close click is declared after the
     * phonedance block.
     */
    public static final String EVENT_ID_CLIENT_SCREENMIRROR_QUITREASON_REASONBTN_CK = "client_screenmirror_quitreason_reasonbtn_ck";//原因点击	点击上报

//  退出页面
    public static final String EVENT_ID_CLIENT_PHONEDANCE_QUITREASON_SW = "client_phonedance_quitreason_sw";//弹出退出页面		弹出即触发
    public static final String EVENT_ID_CLIENT_PHONEDANCE_QUITREASON_REASONBTN_CK = "client_phonedance_quitreason_reasonbtn_ck";//原因点击	点击上报
    public static final String EVENT_ID_CLIENT_PHONEDANCE_QUITREASON_CLOSEBTN_CK = "client_phonedance_quitreason_closebtn_ck";//关闭按钮点击

    /**
     * Completes the screenmirror quit-reason trio started above. Only its position differs from
     * the phonedance layout.
     */
    public static final String EVENT_ID_CLIENT_SCREENMIRROR_QUITREASON_CLOSEBTN_CK = "client_screenmirror_quitreason_closebtn_ck";//关闭按钮点击

    /**
     * 用户字段常量
     */
    public static final String USER_PARAM_ADVERTISING_CHANNEL = "advertisingChannel"; //渠道号
    /**
     * User field names, kept apart from the EVENT_PARAM_ keys. Like those keys, they are
     * camelCase, while event ID values are snake_case.
     */
    public static final String USER_PARAM_PUSH_STATE = "pushState"; //消息推送状态
    public static final String USER_PARAM_DANCE_VIP_LEVEL = "danceVipLevel"; //用户支付信息

    /**
     * 事件参数常量
     */
    public static final String EVENT_PARAM_SIZE = "size";
    public static final String EVENT_PARAM_COUNT = "count";
    public static final String EVENT_PARAM_DURATION = "duration";
    public static final String EVENT_PARAM_PATH = "path";
    /**
     * The key sent is usingPattern, not pattern. GIOManager.getUsingPattern returns
     * EVENT_PARAM_SELECTED_PATTERN_TV or EVENT_PARAM_SELECTED_PATTERN_PHONE, which are the values
     * defined for it below.
     */
    public static final String EVENT_PARAM_PATTERN = "usingPattern";
    /**
     * GIOManager.getIsContinuousMode returns EVENT_PARAM_IS_CONTINUOUS_TRUE or
     * EVENT_PARAM_IS_CONTINUOUS_FALSE, the labels that share this key's name.
     */
    public static final String EVENT_PARAM_IS_CONTINUOUS = "isContinuous";
    public static final String EVENT_PARAM_TOTAL_FEE = "totalFee";
    public static final String EVENT_PARAM_COURSENAME = "courseName";
    public static final String EVENT_PARAM_COACHNAME = "coachName";
    public static final String EVENT_PARAM_EXTRA_INFO = "extraInfo";
    public static final String EVENT_PARAM_PERCENTAGE = "percentage"; // 舞蹈进度
    public static final String EVENT_PARAM_ISFINISHED = "isFinished"; // 是否完成
    public static final String EVENT_PARAM_COURSESCORE = "courseScore"; // 课程得分
    /**
     * The EVENT_PARAM_SCENE_* constants near the end share this key's name prefix.
     */
    public static final String EVENT_PARAM_SCENE = "scene";
    public static final String EVENT_PARAM_DANCEMENU = "danceMenu";
    public static final String EVENT_PARAM_STARTDATE = "startDate";
    public static final String EVENT_PARAM_SCHEDULENAME = "scheduleName";
    public static final String EVENT_PARAM_DATESEQ = "dateSeq";
    public static final String EVENT_PARAM_GROOVESQUATCOUNT = "grooveSquatCount";

    /**
     * These three keys carry a USER_INFO segment but keep the EVENT_PARAM_ prefix, unlike the
     * USER_PARAM_ fields above.
     */
    public static final String EVENT_PARAM_USER_INFO_AGE = "age";
    public static final String EVENT_PARAM_USER_INFO_DANCE_PRIVILEGE= "dancePrivilege";
    public static final String EVENT_PARAM_USER_INFO_GENDER= "gender";

    /**
     * 事件参数值常量
     */
    public static final String EVENT_PARAM_SELECTED_PATTERN_PHONE = "手机跳";
    /**
     * From here on, the values are Chinese labels rather than codes, so the label text itself is
     * what gets reported. getUsingPattern returns the TV label for mode 1 and for any unrecognised
     * mode, and the phone label only for mode 2.
     */
    public static final String EVENT_PARAM_SELECTED_PATTERN_TV = "投屏跳";
    public static final String EVENT_PARAM_IS_OPEN = "开启";
    public static final String EVENT_PARAM_IS_NOT_OPEN = "未开启";
    public static final String EVENT_PARAM_IS_CONTINUOUS_TRUE = "连跳";
    public static final String EVENT_PARAM_IS_CONTINUOUS_FALSE = "未连跳";
    public static final String EVENT_PARAM_VALUE_NORMAL = "正常"; // 正常
    public static final String EVENT_PARAM_VALUE_FAIL = "失败"; // 失败
    public static final String EVENT_PARAM_VALUE_FROZEN = "卡顿"; // 卡顿
    public static final String EVENT_PARAM_ISFINISHED_TRUE = "完成";
    public static final String EVENT_PARAM_ISFINISHED_FALSE = "未完成";

    /**
     * One of eight scene labels. The other seven each name a page or flow in Chinese.
     */
    public static final String EVENT_PARAM_SCENE_UNKNOWN = "未知";
    public static final String EVENT_PARAM_SCENE_IMMEDIATELY_DANCE = "舞蹈详情页-即刻舞动";
    public static final String EVENT_PARAM_SCENE_SOLO_DANCE = "舞蹈详情页-单跳这支舞";
    public static final String EVENT_PARAM_SCENE_DANCE_REPORT = "舞蹈报告页";
    public static final String EVENT_PARAM_SCENE_DANCE_PAY = "舞动畅享卡页";
    public static final String EVENT_PARAM_SCENE_DANCE_MENU = "舞单详情页";
    /**
     * These two name flows, whereas the five labels above them name pages.
     */
    public static final String EVENT_PARAM_SCENE_ROOKIE = "新手引导流程";
    public static final String EVENT_PARAM_SCENE_QUICK_ACTIVATION = "快速激活";

}
