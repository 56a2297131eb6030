/*
 * Holds string constants for the HTTP layer: request parameter names, device identifier keys, the
 * API base address, field names for courses, schedules, purchases, push messages and body targets,
 * and the H5 page addresses. All are compile-time constants, so Java inlines their values into
 * calling classes, and a changed value takes effect only where that calling code is recompiled.
 */
package com.rennorel.android.http;

/**
 * 定义一些在 HTTPS 请求中常用的字符
 */

public class BizHttpConstants {

    // HTTP request common params
    public final static String APP_VERSION = "app_version" ;
    public final static String OS_VERSION = "os_version" ;
    public final static String PHONE_MODEL = "phone_model" ;
    public final static String CHANNEL = "channel" ;
    public final static String TOKEN = "token" ;
    /**
     * BizCommonFieldMap fills every key in this group except requestId and pushClientId.
     */
    public final static String REQUEST_ID = "requestId" ;
    public final static String PUSHCLIENTID = "pushClientId" ;
    public final static String LANGUAGE = "language" ;
    public final static String TERMINAL_ID = "terminal_id" ;

    // oaid = android oaid , mac = mac address, imei 序列号 , androidId = android id
    public final static String OAID = "oaid" ;
    /**
     * Only this key, hash_imei and hash_android_id carry the hash_ prefix, while oaid uses a plain
     * key name.
     */
    public final static String HASH_MAC = "hash_mac" ;
    public final static String HASH_IMEI = "hash_imei" ;
    public final static String HASH_ANDROID_ID = "hash_android_id" ;

    /**
     * The trailing slash is part of the value, so a relative path resolved against it lands under
     * v2/ instead of replacing that last segment.
     */
    public static final String BASE_URL = "https://api.example/backend/v2/" ;

    //ysjd
    public final static String USERNAME ="userName";
    public final static String AGE ="age";
    public final static String GENDER ="gender";
    public final static String TYPE ="type";

    public final static String DATATYPE ="dataType";
    public final static String FILECOUNT="fileCount";
    public final static String HASSCHEDULE="hasSchedule";

    public final static String SCHEDULEID="scheduleId";
    public final static String COURSESCORE="courseScore";
    public final static String DANCECOMPLETEINFO="danceCompleteInfo";
    public final static String PRODUCTID="productId";
    public final static String TOTALFEE="totalFee";
    public final static String QUESTIONNAIRE="questionnaire";
    public final static String DANCE_PREFERENCE_INFO = "dancePreferenceInfo";
    public final static String LEVEL_TYPE="levelType";
    public final static String USERBODYDATAID="userBodyDataId";
    public final static String GAMEID="gameId";
    public final static String USERCOURSEID="userCourseId";
    public final static String STARTDATE="startDate";
    public final static String EXPIRED="expired";

    public final static String SCHEDULELIST="scheduleList";
    public final static String SCHEDULES="schedules";
    public final static String DEEPLINKCHANNEL="deepLinkChannel";
    public final static String FEEDBACKLIST="feedbackList";
    public final static String SOURCEPAGE="sourcePage";
    public final static String NOSCHEDULEIMAGE="noScheduleImage";
    
    public final static String NOSCHEDULETIP="noScheduleTip";
    public final static String TIPS="tips";
    public final static String NOVICECOURSE="noviceCourse";
    public final static String LEAD="lead";

    //push message 
    public final static String LIKEPUSH = "likePush";
    public final static String COMMENTPUSH = "commentPush" ;
    public final static String MESSAGEPUSH = "messagePush" ;
    public final static String COACHID="coachId";
    public final static String IMAGEURL="imageUrl";
    public final static String MESSAGE_CONTENT ="messageContent";
    /**
     * Unlike the camelCase field keys around it, this holds a lowercase platform name.
     */
    public static final String ANDROID = "android";
    
    //身体数据
    public static final String TARGETHEIGHT ="targetHeight";
    public static final String TARGETWEIGHT ="targetWeight";
    public static final String TARGETCHEST  ="targetChest";
    public static final String TARGETWAIST    ="targetWaist";
    public static final String TARGETHIP    ="targetHip";
    public static final String TARGETBMI    ="targetBmi";

    //活动URL
    public static final String YSJD_HOME_PAGE_URL = "https://web.example/h5/app/dance";

    /**
     * The staging addresses use plain http where the live ones use https, and each _NEW variant
     * inserts /new before /dance.
     */
    public static final String YSJD_HOME_PAGE_URL_STAGING = "http://staging.web.example/h5/app/dance";
    public static final String YSJD_HOME_PAGE_URL_NEW = "https://web.example/h5/app/new/dance";
    public static final String YSJD_HOME_PAGE_URL_STAGING_NEW = "http://staging.web.example/h5/app/new/dance";

    public static final String URL_HTML_INTRODUCE = YSJD_HOME_PAGE_URL + "/introduce";
    public static final String URL_HTML_EXPLAIN_PROJECTION = YSJD_HOME_PAGE_URL + "/explainProjection";
    public static final String URL_HTML_PROJECTION_GUIDE = YSJD_HOME_PAGE_URL + "/projectionGuide";

}
