/*
 * Turns remote experiment settings into typed values for the app. Each public getter names one
 * experiment and one key and asks the Robust singleton for a boolean, int, float or string,
 * supplying a built-in default; some getters then convert the result further. Integer flags become
 * booleans by comparing with 1, gap values are scaled by 1000, and JSON strings or whole
 * experiment objects are mapped onto the small nested classes or UpdateAppInfo through
 * GsonManager. Device placement limits come from scanning every key of one experiment and keeping
 * only those prefixed by this device's model. No getter caches a value, so each call reads Robust
 * again.
 */
package com.rennorel.android.common;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.rennorel.android.core.DeviceManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.robust.Robust;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/**
 * Holds no state apart from the singleton instance. Each getter pairs one experiment-name constant
 * with one key constant; KEY_DATA is the only key shared by two experiments.
 */
public class RobustParser {
    private static final String TAG = RobustParser.class.getSimpleName();
    /**
     * The object under this experiment holds per-model keys of the form <model>_max_p,
     * <model>_min_p, <model>_max_l and <model>_min_l, built from the four suffixes below.
     */
    private static final String EXPERIMENT_PHONE_DEGREE = "union_putting_phone_degree";
    private static final String PHONE_DEGREE_MAX_P = "_max_p";
    private static final String PHONE_DEGREE_MIN_P = "_min_p";
    private static final String PHONE_DEGREE_MAX_L = "_max_l";
    private static final String PHONE_DEGREE_MIN_L = "_min_l";
    /**
     * Pattern.matches must match the whole key: any prefix, then _m, two lowercase letters, an
     * underscore, and p or l. "X_max_p" and "X_min_l" pass, while "X_max_p2" and "X_MAX_P" do not.
     * It is only a pre-filter; parsePuttingData still checks the exact model prefix and suffix.
     */
    private static final String BASE_PATTERN_DEGREE = ".*" + "_m[a-z]{2}_[pl]";
    private static final String EXPERIMENT_PHYSICAL_TIP = "union_physical_tip";
    private static final String KEY_SHOW_PHYSICAL_TIP = "show_physical_tip";

    // 舞蹈实验名称
    private static final String EXPERIMENT_DANCE_JUDGE_GAP = "union_dance_judge_gap";
    private static final String EXPERIMENT_DANCE_JUDGE_LEVEL_SCORE = "union_dance_level_score";
    private static final String EXPERIMENT_DANCE_PUT_ANGLE = "union_dance_put_angle";
    /**
     * These literals are passed unchanged to Robust, including their mixed casing and platform
     * prefixes, so renaming a constant's value changes which experiment is read.
     */
    private static final String EXPERIMENT_DANCE_CAN_RECORD_SCREEN = "android_record_v2";
    private static final String EXPERIMENT_DANCE_CAN_MIRROR_SELECT = "iOS_Mirror_Select";
    private static final String EXPERIMENT_DANCE_CAST_SCREEN_DEFAULT_MODE = "select_cast_screen_default_mode";
    private static final String EXPERIMENT_DANCE_TAB_ICON = "union_dance_tabbar_icon";
    private static final String EXPERIMENT_DANCE_XJ_AUTO_READY_SELECT = "xj_auto_ready_select";
    private static final String EXPERIMENT_DANCE_PHONE_PORTRAIT = "union_dance_phone_portrait";
    private static final String EXPERIMENT_APP_UPDATE = "android_updateAdvice";
    private static final String EXPERIMENT_ANDROID_SLIM_PLAN = "android_slim_plan";
    private static final String EXPERIMENT_ANDROID_BIND_PLAN_PHONE = "android_bind_plan_phone";
    private static final String EXPERIMENT_DANCE_XJ_TIMELINE_MODE = "union_request_timeline";
    private static final String EXPERIMENT_JUST_DANCE_CONTINUE_HIDDEN = "Android_continue_button_hidden";
    private static final String EXPERIMENT_DANCE_CENTER_SKELETON = "Android_center_skeleton";
    private static final String EXPERIMENT_ANDROID_LOG_FILTER = "android_log_filter";
    private static final String EXPERIMENT_UNION_EXIT_DANCE_FEEDBACK_VALUES = "union_exit_dance_feedback_values";
    private static final String EXPERIMENT_UNION_RHYTHM_RESULT_NEXT_COUNT_DOWN_TIME = "union_rhythm_result_next_count_down_time";
    private static final String EXPERIMENT_ANDROID_PUT_PATTERN_SKIP_CONFIG = "android_put_pattern_skip_config";
    private static final String EXPERIMENT_UNION_DANCE_SKIP_PUTTING_MOTION_COUNT_DOWN_TIME = "union_dance_skip_putting_motion_count_down_time";
    private static final String EXPERIMENT_ANDROID_CLEAR_CACHE = "Android_clear_cache";
    private static final String EXPERIMENT_UNION_SEARCH = "union_search";
    private static final String EXPERIMENT_CLIENT_WECHAT_SHARE_ACTIVITY = "client_wechat_share_activity";
    private static final String EXPERIMENT_DANCE_REPORT_TODAYDATA = "dance_report_todaydata";
    private static final String EXPERIMENT_UNION_RAPID_ACTIVATION = "union_rapid_activation";
    private static final String EXPERIMENT_VIP_CARD_PICTURE = "vip_card_picture";
    private static final String EXPERIMENT_PAYMENT_PAGE_SHARE_ACTIVITY_CONFIG = "payment_page_share_activity_config";
    private static final String EXPERIMENT_UNION_ACTIVATION_ROOKIECOURSE = "union_activation_rookiecourse";
    private static final String EXPERIMENT_DEBUG_TOOLS = "android_debug_tools";
    private static final String EXPERIMENT_ANDROID_COMMENT = "android_comment";
    private static final String EXPERIMENT_DANCE_SAVE_LEBO_FRAME_TYPE = "Android_save_lebo_frame_type";

    /**
     * Keys inside union_dance_judge_gap. Both getters that read them multiply the result by 1000.
     */
    private static final String KEY_START_GAP = "start_gap";
    private static final String KEY_END_GAP = "end_gap";

    /**
     * Keys inside union_dance_level_score. They are returned without scaling, unlike the gap keys.
     */
    private static final String KEY_MIN_GOOD = "min_good";
    private static final String KEY_MIN_PERFECT = "min_perfect";

    private static final String KEY_DANCE_MAX_ANGLE = "max_angle";
    private static final String KEY_DANCE_MIN_ANGLE = "min_angle";
    private static final String KEY_PUTTING_TIP_SHOW_COUNT_DOWN_TIME = "putting_tip_show_count_down_time";

    private static final String KEY_DANCE_CAN_RECORD_SCREEN = "enable_record";
    private static final String KEY_DANCE_ENABLE_MIRROR_SELECT = "enable_mirror_select";
    private static final String KEY_DANCE_MIRROR_DEFAULT_MODE = "is_select_cast_screen_mode";
    private static final String KEY_DANCE_TAB_ICON = "tabbar_icon_type";
    /**
     * Set lazily by getInstance. It is volatile so that a thread seeing it non-null also sees the
     * fully constructed object, which the double-checked locking relies on.
     */
    private static volatile RobustParser instance;
    private static final String KEY_DANCE_XJ_AUTO_READY_SELECT = "enable_xj_auto_ready_select";
    private static final String KEY_DANCE_ENABLE_PORTRAIT = "enable_dance_portrait";
    private static final String KEY_DANCE_XJ_TIMELINE = "request_timeline";
    /**
     * The generic key name "enable" is read only under EXPERIMENT_DANCE_CENTER_SKELETON.
     */
    private static final String KEY_DANCE_XJ_ENABLE_CENTER_SKELETON = "enable";

    private static final String KEY_IS_SHOW = "isShow";

    private static final String KEY_STRATEGY = "strategy";

    private static final String KEY_JUST_DANCE_CONTINUE_HIDDEN = "enable_continue_button_hidden";

    /**
     * Values of the request_timeline key. SERVER (0) is the default passed by
     * getXJJustDanceTimelineMode; CLIENT (1) is a named value for callers to compare against.
     */
    public static final int YSXJ_TIMELINE_MODE_SERVER = 0;
    public static final int YSXJ_TIMELINE_MODE_CLIENT = 1;

    private static final String KEY_PHONE_DANCE_REASONS = "phone_dance_reasons";
    private static final String KEY_MIRROR_DANCE_REASONS = "mirror_dance_reasons";

    private static final String KEY_NEXT_COUNT_DOWN_TIME = "next_count_down_time";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_CLEAR_CACHE_ENABLE = "clear_cache_enable";

    /**
     * Shared key, read under both client_wechat_share_activity and
     * payment_page_share_activity_config.
     */
    private static final String KEY_DATA = "data";

    private static final String KEY_SHOW_TODAY_DATA = "show_todaydata";

    private static final String KEY_UNION_SEARCH = "union_search";

    private static final String KEY_TAGS = "tags";

    private static final String KEY_VIP_CARD_PICTURE = "vip_card_picture";

    private static final String KEY_INTO_RAPID_ACTIVATION = "into_rapid_activation";

    private static final String KEY_SHOW_ROOKIECOURSE = "show_rookiecourse";

    private static final String KEY_DEBUG_TOOLS = "android_debug_tools";

    private static final String KEY_ANDROID_COMMENT = "android_comment";
    private static final String KEY_DANCE_ENABLE_DEEPCOPY_LEBOFRAME = "enable_deepcopy_leboframe";

    public static RobustParser getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            // The monitor is Robust.class, not RobustParser.class, so any other code that
            // synchronizes on Robust.class contends for this same lock.
            synchronized (Robust.class) {
                if (instance == null) {
                    instance = new RobustParser();
                }
            }
        }
        return instance;
    }

    /**
     * 放置设备角度
     *
     * @return 角度
     */
    public RobustPuttingDegree getPuttingPhoneDegree() {
        // Reads the whole experiment object rather than one key, because which keys are wanted
        // depends on the device model.
        JsonObject jsonElement = Robust.getInstance().getRobustDataWithExperimentName(EXPERIMENT_PHONE_DEGREE);
        // Every rejection returns null rather than an empty RobustPuttingDegree. An existing
        // config with no keys for this model instead yields an object with all four fields at 0.
        if (ObjectHelper.isIllegal(jsonElement)
                || jsonElement.isJsonNull()
                || !jsonElement.isJsonObject()) {
            return null;
        }
        // The model string is the prefix keys must carry. A key written for another model passes
        // the regex but matches no branch, so it is ignored.
        String phoneModel = DeviceManager.getSystemModel();

        RobustPuttingDegree robustPuttingDegree = new RobustPuttingDegree();
        // Each key is handled independently, so key order does not matter and a missing key leaves
        // its field at 0.
        for (String name : jsonElement.keySet()) {
            LogHelper.i(TAG, "getPuttingPhoneDegree name: " + name + " phoneModel : " + phoneModel);
            parsePuttingData(robustPuttingDegree, jsonElement, name, phoneModel);
        }
        return robustPuttingDegree;
    }

    /**
     * Assigns at most one field per call, chosen by exact equality of name with phoneModel plus a
     * suffix. Example: with phoneModel "M1", key "M1_min_l" holding 30 passes the regex, fails the
     * first three equals checks and sets minL = 30. Key "M2_min_l" passes the regex but sets
     * nothing.
     */
    private void parsePuttingData(RobustPuttingDegree robustPuttingDegree, JsonObject jsonElement, String name, String phoneModel) {
        if (Pattern.matches(BASE_PATTERN_DEGREE, name)) {
            if (name.equals(phoneModel + PHONE_DEGREE_MAX_P)) {
                // name came from keySet, so get returns a non-null element; only a JSON null needs
                // checking.
                JsonElement maxPDegree = jsonElement.get(name);
                // A JSON null leaves the field untouched, so it stays 0.
                if (!maxPDegree.isJsonNull()) {
                    robustPuttingDegree.maxP = maxPDegree.getAsInt();
                }
            } else if (name.equals(phoneModel + PHONE_DEGREE_MIN_P)) {
                JsonElement minPDegree = jsonElement.get(name);
                if (!minPDegree.isJsonNull()) {
                    robustPuttingDegree.minP = minPDegree.getAsInt();
                }
            } else if (name.equals(phoneModel + PHONE_DEGREE_MAX_L)) {
                JsonElement maxLDegree = jsonElement.get(name);
                if (!maxLDegree.isJsonNull()) {
                    robustPuttingDegree.maxL = maxLDegree.getAsInt();
                }
            } else if (name.equals(phoneModel + PHONE_DEGREE_MIN_L)) {
                JsonElement minLDegree = jsonElement.get(name);
                if (!minLDegree.isJsonNull()) {
                    robustPuttingDegree.minL = minLDegree.getAsInt();
                }
            }
        }
    }


    /**
     * 是否显示实体提示
     *
     * @return 是否显示
     */
    public boolean canShowPhysicalTip() {
        // false is passed as the supplied default.
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_PHYSICAL_TIP, KEY_SHOW_PHYSICAL_TIP, false);
    }

    /**
     * 区间开始差值
     *
     * @return
     */
    public float getJustDanceStartGap() {
        // The configured value is multiplied by 1000: the default 0.2 gives 200.0, and a
        // configured 0.35 gives 350.0. Callers only ever see the scaled figure.
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_JUDGE_GAP,
                KEY_START_GAP, 0.2f) * 1000;
    }

    /**
     * 区域结束差值
     *
     * @return
     */
    public float getJustDanceEndGap() {
        // Same scaling as the start gap, read from the end_gap key of the same experiment.
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_JUDGE_GAP,
                KEY_END_GAP, 0.2f) * 1000;
    }

    /**
     * 动作等级获取获取
     *
     * @return
     */
    public float getJustDanceMinGood() {
        // Returned unscaled. The default 9.0 for good sits below the default 64.0 for perfect.
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_JUDGE_LEVEL_SCORE,
                KEY_MIN_GOOD, 9.0f);
    }

    /**
     * 动作等级完美获取
     *
     * @return
     */
    public float getJustDanceMinPerfect() {
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_JUDGE_LEVEL_SCORE,
                KEY_MIN_PERFECT, 64.0f);
    }

    /**
     * 获取摆放手机角度最小值
     *
     * @return 最小值
     */
    public float getJustDanceMinPutAngle() {
        // Min and max come from the same experiment, and their defaults 73 and 75 form a 2-degree
        // window. Nothing here checks that a configured min stays below the configured max.
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_PUT_ANGLE,
                KEY_DANCE_MIN_ANGLE, 73.0f);
    }

    /**
     * 获取摆放手机角度最大值
     *
     * @return 最大值
     */
    public float getJustDanceMaxPutAngle() {
        return Robust.getInstance().getFloatRobustData(EXPERIMENT_DANCE_PUT_ANGLE,
                KEY_DANCE_MAX_ANGLE, 75.0f);
    }

    /**
     * 是否能录屏
     *
     * @return
     */
    public boolean getJustDanceCanRecordScreen() {
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_DANCE_CAN_RECORD_SCREEN,
                KEY_DANCE_CAN_RECORD_SCREEN, false);
    }

    /**
     * 获取舞蹈tab 图标
     *
     * @return
     */
    public int getJustDanceTabIcon() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_TAB_ICON,
                KEY_DANCE_TAB_ICON, 0);
    }

    /**
     * 获取新绝代获取骨骼协议
     *
     * @return
     */
    public int getXJJustDanceTimelineMode() {
        // Any int the experiment holds is passed through unchecked, so callers should compare the
        // result against the two YSXJ constants.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_XJ_TIMELINE_MODE,
                KEY_DANCE_XJ_TIMELINE, YSXJ_TIMELINE_MODE_SERVER);
    }

    /**
     * 新绝代是否能打开中心骨骼
     *
     * @return
     */
    public boolean getXJJustDanceCanCenterSkeleton() {
        // One of the boolean getters whose supplied default is true.
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_DANCE_CENTER_SKELETON,
                KEY_DANCE_XJ_ENABLE_CENTER_SKELETON, true);
    }

    /**
     * 舞蹈是否能展示镜像投选
     *
     * @return
     */
    public boolean canJustDanceMirrorSelect() {
        // Stored as an int flag: only exactly 1 yields true, so 0, 2 or -1 all give false. The
        // supplied default is 1.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_CAN_MIRROR_SELECT,
                KEY_DANCE_ENABLE_MIRROR_SELECT, 1) == 1;
    }

    /**
     * 房间默认展示模式
     *
     * @return
     */
    public int getJustDanceDefaultMode() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_CAST_SCREEN_DEFAULT_MODE,
                KEY_DANCE_MIRROR_DEFAULT_MODE, 0);
    }

    /**
     * 是否深拷贝 leboframe
     *
     * @return
     */
    public boolean canJustDanceDeepcopyLeboFrame() {
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_DANCE_SAVE_LEBO_FRAME_TYPE,
                KEY_DANCE_ENABLE_DEEPCOPY_LEBOFRAME, false);
    }

    /**
     * 新绝代自动识别人数
     *
     * @return
     */
    public boolean canXJAutoPrepareSelect() {
        // Int flag with supplied default 0; only the value 1 gives true.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_XJ_AUTO_READY_SELECT,
                KEY_DANCE_XJ_AUTO_READY_SELECT, 0) == 1;
    }

    /**
     * 手机摆放时是否使用竖屏
     *
     * @return
     */
    public boolean canJustDancePortraitWithPhone() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_PHONE_PORTRAIT,
                KEY_DANCE_ENABLE_PORTRAIT, 1) == 1;
    }

    /**
     * 是否隐藏继续
     *
     * @return
     */
    public boolean canJustDanceRestartHidden() {
        // Reads the enable_continue_button_hidden key, with false as the supplied default.
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_JUST_DANCE_CONTINUE_HIDDEN,
                KEY_JUST_DANCE_CONTINUE_HIDDEN, false);
    }

    /**
     * 获取打印过滤日志
     *
     * @return
     */
    public String getLogFilter() {
        // Returns the raw tags string, empty by default. Any splitting or matching of tags happens
        // in the caller.
        return Robust.getInstance().getStringRobustData(EXPERIMENT_ANDROID_LOG_FILTER,
                KEY_TAGS, "");
    }

    /**
     * 获取反馈理由描述
     *
     * @param isPhone 是否时手机
     * @return
     */
    public String getFeedbackCase(boolean isPhone) {
        // Both branches read the same experiment; isPhone only chooses between the
        // phone_dance_reasons and mirror_dance_reasons keys.
        if (isPhone) {
            return Robust.getInstance().getStringRobustData(EXPERIMENT_UNION_EXIT_DANCE_FEEDBACK_VALUES,
                    KEY_PHONE_DANCE_REASONS, "");
        }
        return Robust.getInstance().getStringRobustData(EXPERIMENT_UNION_EXIT_DANCE_FEEDBACK_VALUES,
                KEY_MIRROR_DANCE_REASONS, "");
    }

    /**
     * 获取云上绝代下一首倒计时时间
     *
     * @return
     */
    public int getYSJDNextCountdownTime() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_UNION_RHYTHM_RESULT_NEXT_COUNT_DOWN_TIME,
                KEY_NEXT_COUNT_DOWN_TIME, 8);
    }

    /**
     * 获取跳过摆放时长
     *
     * @return 秒
     */
    public int getPutPatternSkipDuration() {
        // Supplied default 15; the javadoc gives the unit as seconds.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_ANDROID_PUT_PATTERN_SKIP_CONFIG,
                KEY_DURATION, 15);
    }

    /**
     * skip putting motion count down time
     *
     * @return s
     */
    public int getSkipPutPatternCountDown() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_UNION_DANCE_SKIP_PUTTING_MOTION_COUNT_DOWN_TIME,
                KEY_PUTTING_TIP_SHOW_COUNT_DOWN_TIME, 3);
    }

    public boolean clearCacheEnable() {
        // true is passed as the supplied default.
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_ANDROID_CLEAR_CACHE,
                KEY_CLEAR_CACHE_ENABLE, true);
    }

    public boolean canUseSearch() {
        // Int flag: only the value 1 enables search, and the supplied default is 0.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_UNION_SEARCH,
                KEY_UNION_SEARCH, 0) == 1;
    }

    /**
     * 获取舞鉴分享的文案信息配置
     *
     * @return
     */
    public String getWechatShareActivityData() {
        // Raw string from the shared data key. Unlike the payment-page config, it is returned
        // without JSON parsing.
        return Robust.getInstance().getStringRobustData(EXPERIMENT_CLIENT_WECHAT_SHARE_ACTIVITY,
                KEY_DATA, "");
    }

    /**
     * 舞蹈评论是否被开启
     *
     * @return
     */
    public boolean getDanceCommentIsOpen() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_ANDROID_COMMENT,
                KEY_ANDROID_COMMENT, 1) == 1;
    }

    /**
     * vip仪式感图片
     *
     * @return
     */
    public VipCardPicture getVipCardPicture() {
        String data = Robust.getInstance().getStringRobustData(EXPERIMENT_VIP_CARD_PICTURE,
                KEY_VIP_CARD_PICTURE, "");
        // An empty string, which is the supplied default, returns null before Gson is called.
        // TextUtils.isEmpty treats null the same way.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Maps the JSON text onto the unvipcard and vipcard fields.
        return GsonManager.fromJson(data, VipCardPicture.class);
    }

    /**
     * 支付页面活动配置
     *
     * @return
     */
    public DancePayPageActivityConfig getDancePayPageActivityConfig() {
        // Same data key as the share-activity getter, but under a different experiment, and parsed
        // into title and subTitle.
        String data = Robust.getInstance().getStringRobustData(EXPERIMENT_PAYMENT_PAGE_SHARE_ACTIVITY_CONFIG,
                KEY_DATA, "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return GsonManager.fromJson(data, DancePayPageActivityConfig.class);
    }

    /**
     * 是否能够快速激活
     */
    public boolean canRapidActivation() {
        return Robust.getInstance().getIntRobustData(EXPERIMENT_UNION_RAPID_ACTIVATION,
                KEY_INTO_RAPID_ACTIVATION, 0) == 1;
    }

    /**
     * 新手教程配置
     *
     * @return
     */
    public ActivationRookieCourse getActivationRookieCourse() {
        // The show_rookiecourse value is treated as JSON text for ActivationRookieCourse, not as a
        // flag.
        String data = Robust.getInstance().getStringRobustData(EXPERIMENT_UNION_ACTIVATION_ROOKIECOURSE,
                KEY_SHOW_ROOKIECOURSE, "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return GsonManager.fromJson(data, ActivationRookieCourse.class);
    }

    /**
     * 是否打开调试工具
     *
     * @return
     */
    public boolean getDebugToolsIsOpen() {
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_DEBUG_TOOLS,
                KEY_DEBUG_TOOLS, false);
    }

    public boolean getDanceReportTodayDataIsOpen() {
        // Int flag with supplied default 0; only the value 1 gives true.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_DANCE_REPORT_TODAYDATA, KEY_SHOW_TODAY_DATA, 0) == 1;
    }

    /**
     * get update info by experiment
     *
     * @return
     */
    public UpdateAppInfo getUpdateAppInfo() {
        // Unlike the other getters, this maps the entire experiment object, so its keys must match
        // UpdateAppInfo's public field names.
        JsonObject jsonElement = Robust.getInstance().getRobustDataWithExperimentName(EXPERIMENT_APP_UPDATE);
        if (ObjectHelper.isIllegal(jsonElement)
                || jsonElement.isJsonNull()
                || !jsonElement.isJsonObject()) {
            return null;
        }
        return GsonManager.fromJson(jsonElement, UpdateAppInfo.class);
    }

    /**
     * 健身计划策略
     *
     * @return
     */
    public int getSlimPlanStrategy() {
        // The strategy number is passed through as is; 0 is the supplied default.
        return Robust.getInstance().getIntRobustData(EXPERIMENT_ANDROID_SLIM_PLAN, KEY_STRATEGY, 0);
    }

    /**
     * 健身计划是否展示绑定手机弹窗
     *
     * @return
     */
    public boolean slimPlanBindPhone() {
        // true is passed as the supplied default.
        return Robust.getInstance().getBooleanRobustData(EXPERIMENT_ANDROID_BIND_PLAN_PHONE, KEY_IS_SHOW, true);
    }


    /**
     * Filled by parsePuttingData. A field stays 0 when its model-specific key is missing or JSON
     * null, so 0 cannot be told apart from a configured 0.
     */
    public static class RobustPuttingDegree {
        /**
         * Comes from key <model>_max_p; minP, maxL and minL come from _min_p, _max_l and _min_l
         * the same way.
         */
        public int maxP;
        public int minP;
        public int maxL;
        public int minL;

        /**
         * Used for logging, for example "maxP = 75 minP = 73 maxL = 0 minL = 0".
         */
        @NonNull
        @Override
        public String toString() {
            return "maxP = " + maxP +
                    " minP = " + minP +
                    " maxL = " + maxL +
                    " minL = " + minL;
        }
    }

    /**
     * Parsed by getVipCardPicture from a JSON string; the field names serve as the JSON keys.
     */
    public static class VipCardPicture {
        public String unvipcard; // 非vip仪式感背景图
        public String vipcard; //vip仪式感背景图
    }

    /**
     * Parsed by getDancePayPageActivityConfig from the data string of the payment-page experiment.
     */
    public static class DancePayPageActivityConfig {
        public String title; //标题
        public String subTitle; //副标题
    }

    /**
     * Parsed by getActivationRookieCourse from the show_rookiecourse string.
     */
    public static class ActivationRookieCourse {
        public String url; //视频链接
    }

}
