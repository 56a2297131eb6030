/*
 * Sends GrowingIO events through the SDK singleton and derives two parameter values from
 * YSBSCourseService state. The getters read the service on every call and map its state onto
 * GIOConstants labels, so nothing is cached.
 */
package com.rennorel.android.thirdparty.growingio;

import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.growingio.android.sdk.collection.GrowingIO;

import org.json.JSONObject;

/**
 * @Description: 数据分析埋点
 */
public class GIOManager {

    /**
     * 跟踪特定事件
     * @param eventId 事件ID
     * @param jsonObject 事件参数
     */
    public static void track(String eventId, JSONObject jsonObject){
        // Passes the event ID and the JSONObject payload straight to the SDK instance.
        GrowingIO.getInstance().track(eventId, jsonObject);
    }

    /**
     * 跟踪特定事件
     * @param eventId 事件ID
     */
    public static void track(String eventId){
        GrowingIO.getInstance().track(eventId);
    }

    /**
     * 获取跳操类型（用户选择的手机跳或投屏跳）
     * @return 正在使用的跳操类型
     */
    public static String getUsingPattern(){
        // Mode 1 and any unmatched value, such as 0, both return the TV label. Only mode 2 returns
        // the phone label. The service is queried a second time for the mode-2 comparison.
        if (YSBSCourseService.getInstance().getJustDanceSelectedMode() == 1){
            return GIOConstants.EVENT_PARAM_SELECTED_PATTERN_TV;
        } else if (YSBSCourseService.getInstance().getJustDanceSelectedMode() == 2){
            return GIOConstants.EVENT_PARAM_SELECTED_PATTERN_PHONE;
        } else {
            return GIOConstants.EVENT_PARAM_SELECTED_PATTERN_TV;
        }
    }

    /**
     * 是否开启连跳功能
     * @return 是否开启连跳
     */
    public static String getIsContinuousMode(){
        // true returns 连跳 and false returns 未连跳.
        if (YSBSCourseService.getInstance().getJustDanceIsContinuous()){
            return GIOConstants.EVENT_PARAM_IS_CONTINUOUS_TRUE;
        } else {
            return GIOConstants.EVENT_PARAM_IS_CONTINUOUS_FALSE;
        }
    }

}
