package com.rennorel.android.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNHomeActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDPayActivity;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ObjectHelper;

public class BizSchemaHelper {

    private static final String SCHEME = "yunshi";

    /**
     * host
     */
    private static final String HOST_USER_CENTER = "mine";
    private static final String HOST_YSJD_DANCE_DETAIL = "danceDetail";
    private static final String HOST_YSJD_DANCE_XJ = "danceXJ";
    private static final String HOST_YSJD_DANCE_LN = "danceLN";
    private static final String HOST_YSJD_DANCE_VIP_DETAIL = "danceVipDetail";
    private static final String HOST_YSJD_DANCE_MENU_DETAIL = "danceMenuDetail";
    private static final String HOST_YSJD_H5 = "web";
    private static final String HOST_FITNESS_PLAN = "fitnessPlan";

    /**
     * key
     */
    private static final String KEY_URL = "url";
    private static final String KEY_COURSE_ID = "courseId";
    private static final String KEY_TARGET = "target";
    private static final String KEY_DANCE_MENU_ID = "danceMenuId";

    /**
     * param
     * mine
     */
    public static final String PARAM_TARGET_DANCE_MENU = "danceMenu";
    public static final String PARAM_TARGET_NIL = "nil";

    /**
     * 配合【服务端】使用的schema信息
     */
    public static class UrlPatternSchemeInfo {
        /**
         * This holds the whole link text, including scheme, host and query, and is parsed only
         * once.
         */
        public String url;// schema拼接后, url为全路径, 比如: yunshi://xxx?type=1&id=100
    }

    /**
     * 将deeplink/scheme产生的跳转分发到对应的与业务相关页面/方法
     *
     * @param context
     * @param schemaInfo 必然包含url(host+query), 完整路径, 拼接后的路径, 可以直接解析, 避免多次解析
     */
    public static void handleSchemaInfo(Context context, UrlPatternSchemeInfo schemaInfo) {

        // Bad input is dropped silently and nothing tells the caller. The prefix test against
        // SCHEME is the only scheme check.
        if (ObjectHelper.isIllegal(schemaInfo)
                || TextUtils.isEmpty(schemaInfo.url)
                || !schemaInfo.url.startsWith(SCHEME)) {
            return;
        }

        Uri uri = Uri.parse(schemaInfo.url);
        if (null != uri) {
            dispatchSchema(context, uri.getHost(), uri);
        }

    }

    /**
     * 分发, 执行
     *
     * @param context
     * @param host
     * @param uri
     */
    private static void dispatchSchema(Context context, String host, Uri uri) {

        // getHost() is null for a link without "//", such as "yunshi:mine". That case ends here.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        switch (host) {
            case HOST_YSJD_DANCE_DETAIL:
                jumpToDanceDetail(context, uri);
                break;
            case HOST_YSJD_DANCE_MENU_DETAIL:
                jumpToDanceMenuDetail(context, uri);
                break;
            case HOST_YSJD_DANCE_VIP_DETAIL:
                jumpToDanceVipDetail(context);
                break;
            case HOST_YSJD_H5:
                jumpToH5(context, uri);
                break;
            case HOST_USER_CENTER:
                jumpToUserCenter(context, uri);
                break;
            case HOST_FITNESS_PLAN:
                jumpToFitnessPlan();
                break;
            case HOST_YSJD_DANCE_XJ:
                jumpToDanceXJ();
                break;
            case HOST_YSJD_DANCE_LN:
                jumpToDanceLN(context);
                break;
            default:
                break;
        }
    }

    private static void jumpToFitnessPlan() {
        EventBusManager.post(new EventBusEvents.Jump2SlimPlanTabEvent());
    }

    private static void jumpToDanceDetail(Context context, Uri uri) {
        // Integer.parseInt throws NumberFormatException for text like "abc". Nothing here catches
        // it, so it reaches the caller of handleSchemaInfo.
        String courseId = uri.getQueryParameter(KEY_COURSE_ID);
        if (!TextUtils.isEmpty(courseId)) {
            YSJDCourseDetailActivity.start(context, Integer.parseInt(courseId), 7);
        }
    }

    private static void jumpToDanceMenuDetail(Context context, Uri uri) {
        // The id is read from danceMenuId, not courseId, even though the local variable is named
        // courseId.
        String courseId = uri.getQueryParameter(KEY_DANCE_MENU_ID);
        if (!TextUtils.isEmpty(courseId)) {
            YSJDCourseMenuDetailActivity.start(context, Integer.parseInt(courseId));
        }
    }

    private static void jumpToDanceVipDetail(Context context) {
        YSJDPayActivity.start(context, 6);
    }

    private static void jumpToDanceXJ() {
        YSXJCourseService.getInstance().enterCourseFromAPP("");
    }

    private static void jumpToDanceLN(Context context) {
        YSLNHomeActivity.start(context, -1);
    }


    private static void jumpToH5(Context context, Uri uri) {
        String url = uri.getQueryParameter(KEY_URL);
        if (!TextUtils.isEmpty(url)) {
            String realUrl = Uri.decode(url);
            if (!TextUtils.isEmpty(realUrl)) {
                BizWebViewActivity.start(context, realUrl);
            }
        }
    }

    private static void jumpToUserCenter(Context context, Uri uri) {
        // The raw target text goes into the event as-is. It is not checked against
        // PARAM_TARGET_DANCE_MENU or PARAM_TARGET_NIL here.
        String target = uri.getQueryParameter(KEY_TARGET);
        if (TextUtils.isEmpty(target)) {
            return;
        }
        EventBusEvents.JumpToUserCenterEvent event = new EventBusEvents.JumpToUserCenterEvent();
        event.behavior = target;
        EventBusManager.post(event);
    }

}
