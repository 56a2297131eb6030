/*
 * Plain data holders with public fields and no logic, used as payloads for web view interactions:
 * a response status, share and image data, schedule and menu ids, a page URL, and a purchase
 * product.
 */
package com.rennorel.android.common;

import com.rennorel.android.biz.course.justdance.ProductModel;

import java.io.Serializable;

/**
 * webview 交互类
 */
public class BaseWebViewHandler {

    public static class ResponseStatus {
        public int status;
        public String errorMessage;
    }

    public static class UrlSchemeInfo {
        public String urlScheme;
    }

    public static class ImageInfo {
        public String imgData;
        public String imgUrl;
    }

    public static class ShareGraphicInfo {
        public String shareTitle;             // 标题
        public String shareSubTitle;          // 副标题
        public String shareImage;             // 大图
        public String linkURL;
    }

    public static class EnrollSchedule {
        public String scheduleId;   //接口传递字段
    }

    public static class NewWebInfo {
        public String webUrl;   //新开Web页面URL
    }

    // 以下是舞种详情页的交互数据
    public static class DanceMenu {
        public int danceMenuId;       // 舞种菜单id
        public int danceMenuType;     // 菜单类型 1鬼畜 2高难 3入门 4全部舞种
    }


    public static class DanceDeatilInfo {
        public int courseId;          // 舞种详情id
    }

    //跳转购买支付
    public static class PayModel implements Serializable{
        /**
         * Being Serializable lets a PayModel travel in an Intent extra or Bundle, but writing it
         * out succeeds only when data is null or ProductModel is itself serializable.
         */
        public ProductModel data;
    }
}
