/*
 * Holds the string keys under which screens store flags, counters and small values through
 * SPManager. BizSearchHistory, for example, keeps its JSON list under KEY_YSJD_SEARCH_HISTORY. The
 * class has no methods or state, and each value is the literal name written to storage. Changing a
 * value's text makes data already saved under the old text unreachable, so renames should touch
 * only the Java identifier.
 */
package com.rennorel.android.common;

public class BizSPConstants {

    /**
     * This constant is not a key. The callers shown pass only KEY_ constants to SPManager, with
     * BizApplication as the context.
     */
    public static final String SP_NAME_DEFAULT = "RennoRel";

    public static final String KEY_COACH_SHOW_BIND_PHONE_NUMBER = "coach_show_bind_phone_number";//创建页发送验证码的时候不在显示绑定手机号
    public static final String KEY_EXCLUSIVE_SHOW_BIND_PHONE_NUMBER = "exclusive_show_bind_phone_number";//格式教练页发送验证码的时候不在显示绑定手机号
    public static final String KEY_PUT_PATTERN_SHOW_CHECK_POPUP_PHONE = "put_pattern_show_check_popup_phone";//格式教练页敲击3s空白页面只显示一次的标识符
    public static final String KEY_PUT_PATTERN_SHOW_CHECK_BLANK_COUNT = "put_pattern_show_check_blank_count";//格式教练页敲击空白页面的次数
    public static final String KEY_PUT_PATTERN_SHOW_CHECK_POPUP_TV = "put_pattern_show_check_popup_tv";//格式教练页敲击TV

    public final static String KEY_COACH_BIND_SHOW_REDDOT = "coach_bind_show_red_dot";//创建页显示红点
    public final static String KEY_IS_FIRST_MIRROR = "is_first_mirror";//创建页首次跳转镜子
    public static final String KEY_IS_FIRST_SHOW_DANCE_ALERT = "is_first_show_dance_alert";
    public static final String KEY_DANCE_ICON_IS_SHOW = "dance_icon_is_show";
    public static final String KEY_DANCE_ICON_TYPE = "dance_icon_type";

    /**
     * The stored name is camelCase, unlike most keys here. Lookups must use it exactly as written.
     */
    public static final String KEY_BGM_WHETHER_PLAY = "bgmWhetherPlay";//BGM是否播放
    public static final String KEY_UNLOCK_IS_SHOW = "unlock_is_show";//我的解锁单节课提示显示
    public static final String KEY_HOMEPAGE_CAN_SHOW_DIALOG = "homepage_can_show_dialog";//首页可以显示弹窗了
    /**
     * The identifier and the stored text both read "lastestOrderId". Any other spelling reads a
     * different entry.
     */
    public static final String KEY_LASTESTORDERID = "lastestOrderId";//最后的订单
    public static final String KEY_MIRROR_VIDEO_WHETHER_OPEN = "mirror_video_whether_open";//镜子视频开关
    public static final String KEY_IS_SHOW_RECODE_WEIGHT = "is_show_recode_weight";//是否显示记录体重
    public static final String KEY_LEBO_NOTICE = "lebo_notice";//乐播公告
    public static final String KEY_DEEPLINK_MODEL = "deeplink_model";
    public static final String KEY_POPUP_RECORD = "popup_record";

    public static final String KEY_IS_SHOWED_DANCE_MENU_MOVE_TIP = "showed_dance_menu_move_tip";
    public static final String KEY_JUST_DANCE_NEW_SELECT_MODE_HAS_SHOW = "just_dance_new_select_mode_has_show";

    public static final String KEY_YSXJ_AUTO_PREPARE_IS_CLICKED = "ysxj_auto_prepare_is_clicked";//自动准备流程按钮是否点击过
    public static final String KEY_YSXJ_ALWAYS_AUTO_PREPARE = "ysxj_always_auto_prepare";//始终自动准备流程

    public static final String KEY_SETTING_SWITCH_PHONE_MODE = "setting_switch_phone_mode";//设置中镜子全屏模式自动切换的模式
    public static final String KEY_SETTING_SWITCH_MIRROR_TV_MODE = "setting_switch_mirror_tv_mode";//设置中镜子页竖版模式

    public static final String KEY_NOVICE_NEW_ICON_HAS_SHOW = "novice_new_icon_has_show";//新人小红点需要显示
    public static final String KEY_NOVICE_DIALOG_HAS_SHOW = "novice_dialog_has_show";

    public static final String KEY_SLIM_PLAN_NEW_ICON_HAS_SHOW = "slim_plan_new_icon_has_show";//圈子入口小红点需要显示
    public static final String KEY_SLIM_PLAN_TIP_HAS_SHOW = "slim_plan_tip_has_show";

    public static final String KEY_WECHAT_SHARE_ACTIVITY_TIPS_SHOW_COUNT = "wechat_share_activity_tips_show_count";//微信激活分享传播提示弹窗，显示次数


    //动动心选
    public static final String KEY_YSJD_SEARCH_HISTORY = "ysjd_search_history";
    public static final String KEY_YSTC_AGREE_RISK_DIALOG = "ystc_agree_risk_dialog";

    //微信分享后跳转到App后判断app是否是首次打开
    public static final String KEY_APP_LAUNCH_SESSION = "app_session_id";

    //动动心选详情页一小时引导弹窗
    public static final String KEY_YSJD_COURSE_DETAIL_OVER_AN_HOUR_DIALOG = "ysjd_course_detail_over_an_hour_dialog";

    //动动心选详情页预览小视频默认是静音播放还是有声音播放
    public static final String KEY_YSJD_COURSE_DETAIL_PREVIEW_VIDEO_IS_MUTE = "ysjd_course_detail_preview_view_is_mute";

    //动力心选详情页展示跟单课程按钮提示
    public static final String KEY_YSJD_COURSE_DETAIL_ADD_MENU_TIP = "ysjd_course_detail_add_menu_tip";
    public static final String KEY_YSJD_COURSE_DETAIL_ENTER_COUNT = "ysjd_course_detail_enter_count";//进入动力心选详情页的次数

    public static final String KEY_JUST_DANCE_MENU_CONTINUOUS_DANCE_SHOW_DIALOG = "just_dance_menu_continuous_dance_show_dialog";//菜单列表卡片连续跳跳乐跳提示是否展示

    /**
     * This is an int, not a storage key. It shares its name stem with the key on the next line,
     * but nothing here passes it to SPManager.
     */
    public static final int VALUE_SHOW_JUST_DANCE_REPORT_WEB_ENTER_NUM = 3;
    public static final String KEY_JUST_DANCE_REPORT_WEB_ENTER = "just_dance_report_web_enter";//整理页面报告中自动点击new模块次数

    public static final String KEY_JUST_DANCE_USER_SELECT_MIRROR_MODE = "just_dance_user_select_mirror_mode";//课程详情点击用户选择的课程模式

    public static final String KEY_YSJD_REPORT_SAVE_VIDEO_TIP_SHOW = "ysjd_report_save_video_tip_show";//整理页面报告中点击视频的带回放的提示标记

    public static final String KEY_YSJD_COURSE_REPORT_FEED_BACK_ONCE_A_DAY = "ysjd_course_report_feed_back_once_a_day";//菜单中报告页跳转反馈界面一天一次标记
    public static final String KEY_YSJD_COURSE_REPORT_WEB_ENTER_URL = "ysjd_course_report_web_enter_url";//菜单报告页报告链接
}
