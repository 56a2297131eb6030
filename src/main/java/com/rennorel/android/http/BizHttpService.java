/*
 * Declares the app's business backend as a Retrofit service interface. Each method names one
 * relative path and sends the caller's string map as a form-encoded POST body. It returns an
 * unexecuted Call whose response is converted into a BaseModel envelope, with the payload type
 * given in the type argument. No state lives here: Retrofit generates the implementation, and
 * callers decide whether to run each Call with execute() or enqueue(), and in what order. Payload
 * types range from typed models and lists to maps, plain strings and raw Gson trees.
 */
package com.rennorel.android.http;

import com.rennorel.android.biz.coach.model.LaunchPageModel;
import com.rennorel.android.biz.coach.model.ServiceCardModel;
import com.rennorel.android.biz.course.justdance.BuyPrivilegeCardModel;
import com.rennorel.android.biz.course.justdance.DanceUnLockPageModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNCourseListModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNPlayerStatusModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.solo.model.CommentListModel;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.model.CommentRespModel;
import com.rennorel.android.biz.course.justdance.solo.model.SearchHotwordListModel;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDNextDanceInfo;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDSearchResultListModel;
import com.rennorel.android.biz.course.model.CategoryModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.CreateDanceModel;
import com.rennorel.android.biz.course.model.DanceDetailModel;
import com.rennorel.android.biz.course.model.DanceMenuDetailModel;
import com.rennorel.android.biz.course.model.DanceMenuListModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.course.model.DanceModel;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.PhysicalCompleteModel;
import com.rennorel.android.biz.course.model.PhysicalDetailModel;
import com.rennorel.android.biz.course.model.PhysicalReportModel;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.course.model.UserCenterMessageModel;
import com.rennorel.android.biz.growth.model.CoachPlusModel;
import com.rennorel.android.biz.growth.model.LaunchPopupModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.login.model.UserDancePreferenceInfoModel;
import com.rennorel.android.biz.login.model.UserPreferenceRecommendDanceList;
import com.rennorel.android.biz.me.UploadConfigModel;
import com.rennorel.android.biz.me.model.BodyDataModel;
import com.rennorel.android.biz.me.model.BodyDataStatusModel;
import com.rennorel.android.biz.me.model.ExerciseInfo;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.biz.me.model.UserPersonalModel;
import com.rennorel.android.biz.me.model.VipInfoModel;
import com.rennorel.android.biz.plan.model.AdModel;
import com.rennorel.android.biz.plan.model.AlipayModel;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.HBCreditModel;
import com.rennorel.android.biz.plan.model.QuestionnaireModel;
import com.rennorel.android.biz.plan.model.ScheduleCustomizeModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.biz.plan.model.SlimPlanCoachListModel;
import com.rennorel.android.biz.plan.model.StatisticsModel;
import com.rennorel.android.biz.plan.model.TodayScheduleModel;
import com.rennorel.android.biz.plan.model.UnLockModel;
import com.rennorel.android.biz.plan.model.WxPayModel;
import com.rennorel.android.biz.task.model.CurrentTaskModel;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.download.model.CloudTokenModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit builds the implementation behind this interface at runtime. Every path below has no
 * leading slash, so it is appended to the base URL's path: a base ending in /api/ turns user/login
 * into /api/user/login. A base URL that does not end in a slash is rejected when Retrofit is
 * built. Each returned Call can run only once; clone() gives a fresh copy for a retry.
 */
public interface BizHttpService {
    @FormUrlEncoded
    @POST("user/oneClickLogin")
    Call<BaseModel<LoginModel>> oneClickLogin(@FieldMap Map<String, String> fields);

    /**
     * getInfo, login, oneClickLogin, modifyUserInfo and pushStatus all convert their payload into
     * LoginModel. A change to that class therefore affects the parsing of all five responses.
     */
    @FormUrlEncoded
    @POST("user/getInfo")
    Call<BaseModel<LoginModel>> getInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/login")
    Call<BaseModel<LoginModel>> login(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/modifyInfo")
    Call<BaseModel<LoginModel>> modifyUserInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/pushStatus")
    Call<BaseModel<LoginModel>> pushStatus(@FieldMap Map<String, String> fields);

    /**
     * No type argument is given, so the converter receives the raw BaseModel type and the caller
     * gets no typed payload. verifyCode, noviceCourseComplete and uploadPushClientId are declared
     * the same way.
     */
    @FormUrlEncoded
    @POST("user/phone/sendCode")
    Call<BaseModel> sendCode(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/phone/verifyCode")
    Call<BaseModel> verifyCode(@FieldMap Map<String, String> fields);

    /**
     * The payload type is a List, so conversion succeeds only when the response carries a JSON
     * array in the payload position. The detail call below converts a single ServiceCardModel
     * instead.
     */
    @FormUrlEncoded
    @POST("serviceCard/list")
    Call<BaseModel<List<ServiceCardModel>>> fetchServiceCardList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("serviceCard/detail")
    Call<BaseModel<ServiceCardModel>> fetchServiceCardDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/customize")
    Call<BaseModel<ScheduleCustomizeModel>> scheduleCustomize(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/enroll")
    Call<BaseModel<EnrollModel>> scheduleEnroll(@FieldMap Map<String, String> fields);

    /**
     * The Alipay and WeChat subscribe calls each return their own payment model. The matching
     * order queries, subscribeAlipayOrderQuery and subscribeWXOrderQuery, both return EnrollModel,
     * the same type that scheduleEnroll uses.
     */
    @FormUrlEncoded
    @POST("subscribe/aliPay")
    Call<BaseModel<AlipayModel>> subscribeAlipay(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("subscribe/wxPay")
    Call<BaseModel<WxPayModel>> subscribeWxPay(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("launchPage")
    Call<BaseModel<LaunchPageModel>> launchPage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("category/list")
    Call<BaseModel<List<CategoryModel>>> fetchCategoryList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/preference/list")
    Call<BaseModel<UserDancePreferenceInfoModel>> getUserDancePreference(@FieldMap Map<String, String> fields);

    /**
     * Despite the list path, the payload is a single DanceModel object rather than a List. Any
     * list it holds must therefore be a field inside that model.
     */
    @FormUrlEncoded
    @POST("course/dance/list")
    Call<BaseModel<DanceModel>> getFetchDanceList(@FieldMap Map<String, String> fields);

    /**
     * modifyUserDancePreference further down converts into the same
     * UserPreferenceRecommendDanceList type. Both calls therefore share one parsing shape.
     */
    @FormUrlEncoded
    @POST("course/dance/activate/recommend")
    Call<BaseModel<UserPreferenceRecommendDanceList>> getRecommendDance(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/list")
    @Deprecated
    Call<BaseModel<Map<String, List<ScheduleModel>>>> fetchScheduleList(@FieldMap Map<String, String> fields);

    /**
     * Like fetchScheduleList, this call is marked deprecated but still fully works when invoked.
     * Its payload is a single CurrentTaskModel.
     */
    @FormUrlEncoded
    @POST("schedule/currentTask")
    @Deprecated
    Call<BaseModel<CurrentTaskModel>> fetchCurrentTask(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/day")
    Call<BaseModel<TodayScheduleModel>> fetchScheduleDay(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/detail")
    Call<BaseModel<ScheduleModel>> fetchScheduleDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/unLock")
    Call<BaseModel<UnLockModel>> fetchUnLock(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("adColumn/list")
    Call<BaseModel<List<AdModel>>> fetchAdColumn(@FieldMap Map<String, String> fields);

    /**
     * A JsonElement payload is left as an unparsed Gson tree. The caller must check whether it is
     * an object, an array, a primitive or JSON null before reading it. The same holds for
     * getExerciseReportList, getDanceMenuLabel, updateCommentLike, deleteComment, presignUrl,
     * exitRoom and sendPlayerMessage.
     */
    @FormUrlEncoded
    @POST("schedule/calendar")
    Call<BaseModel<JsonElement>> fetchCalendar(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("motion/list")
    Call<BaseModel<List<MotionModel>>> fetchMotionList(@FieldMap Map<String, String> fields);

    /**
     * motion/complete, course/complete and course/accompany/complete all return ReportModel. Dance
     * completion returns DanceReportModel and physical completion returns PhysicalCompleteModel
     * instead.
     */
    @FormUrlEncoded
    @POST("motion/complete")
    Call<BaseModel<ReportModel>> postMotionComplete(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/complete")
    Call<BaseModel<ReportModel>> postCourseComplete(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/list")
    Call<BaseModel<List<CourseModel>>> fetchCourseList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/detail")
    Call<BaseModel<CourseModel>> fetchCourseDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/dance/detail")
    Call<BaseModel<DanceDetailModel>> getFetchDanceDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/dance/unlockPage")
    Call<BaseModel<DanceUnLockPageModel>> fetchUnLockPage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("subscribe/dance/buyPrivilegeCard")
    Call<BaseModel<BuyPrivilegeCardModel>> fetchBuyPrivilegeCard(@FieldMap Map<String, String> fields);


    /**
     * This shares DanceReportModel with fetchCourseReportOfDance below. A completion response and
     * a fetched dance report therefore convert through the same class.
     */
    @FormUrlEncoded
    @POST("course/dance/complete")
    Call<BaseModel<DanceReportModel>> postDanceCourseComplete(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/accompany/complete")
    Call<BaseModel<ReportModel>> postAccompanyCourseComplete(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/noviceCourse/complete")
    Call<BaseModel> noviceCourseComplete(@FieldMap Map<String, String> fields);

    /**
     * The battle report uses YSXJCourseReportModel. This is a different class from the
     * YSLNCourseReportModel returned by getLNDanceReport.
     */
    @FormUrlEncoded
    @POST("courseReport/battle")
    Call<BaseModel<YSXJCourseReportModel>> fetchCourseReportOfBattle(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("courseReport/dance")
    Call<BaseModel<DanceReportModel>> fetchCourseReportOfDance(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("courseReport/statistics")
    Call<BaseModel<StatisticsModel>> fetchStatistics(@FieldMap Map<String, String> fields);

    /**
     * The payload is a List of ReportModel, the same element type that the single-report calls
     * return. An empty JSON array converts to an empty list.
     */
    @FormUrlEncoded
    @POST("courseReport/history/day")
    Call<BaseModel<List<ReportModel>>> fetchHistoryDay(@FieldMap Map<String, String> fields);

    /**
     * The payload must be a JSON object whose values are integers. For example, a payload of
     * {"a":2,"b":0} yields a map with a→2 and b→0. A fractional value such as 2.5 makes Gson's
     * Integer conversion fail, and the whole response is then reported as a failure.
     */
    @FormUrlEncoded
    @POST("courseReport/history/groupByDay")
    Call<BaseModel<Map<String, Integer>>> fetchHistoryGroupByDay(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/exerciseData")
    Call<BaseModel<ExerciseInfo>> getExerciseData(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/bodyData")
    Call<BaseModel<BodyDataModel>> getBodyData(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/bodyDataStatus")
    Call<BaseModel<BodyDataStatusModel>> getBodyDataStatus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/createBodyData")
    Call<BaseModel<UserBodyDataModel>> createBodyData(@FieldMap Map<String, String> fields);

    /**
     * A String payload is read by Gson's string adapter, which also accepts JSON numbers and
     * booleans as text. A JSON object or array in that position fails conversion. The same String
     * payload is used by the like, collect, clear, leave-message, count and dance-menu delete and
     * sort calls.
     */
    @FormUrlEncoded
    @POST("user/deleteBodyData")
    Call<BaseModel<String>> deleteBodyData(@FieldMap Map<String, String> fields);

    /**
     * The cloud token and the upload config come from separate calls with separate model types. A
     * caller needing both must issue two requests.
     */
    @FormUrlEncoded
    @POST("oss/assumeRole")
    Call<BaseModel<CloudTokenModel>> fetchCloudToken(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("oss/getUploadConfig")
    Call<BaseModel<UploadConfigModel>> getUploadConfig(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("physicalReport/list")
    Call<BaseModel<PhysicalReportModel>> fetchPhysicalReportList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/physical/detail")
    Call<BaseModel<PhysicalDetailModel>> fetchPhysicalCourseDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/physical/complete")
    Call<BaseModel<PhysicalCompleteModel>> postPhysicalReportComplete(@FieldMap Map<String, String> fields);

    /**
     * getUserPersonalPage and the four user/dance and user/danceMenu listing calls further down
     * all convert into UserPersonalModel. That one class shapes five different responses.
     */
    @FormUrlEncoded
    @POST("user/personalPage")
    Call<BaseModel<UserPersonalModel>> getUserPersonalPage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("courseReport/page")
    Call<BaseModel<JsonElement>> getExerciseReportList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/list")
    Call<BaseModel<DanceMenuListModel>> fetchDanceMenuList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/label")
    Call<BaseModel<JsonElement>> getDanceMenuLabel(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/getNoviceCourse")
    Call<BaseModel<CourseModel>> getNoviceCourse(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("courseReport")
    Call<BaseModel<ReportModel>> getExerciseReport(@FieldMap Map<String, String> fields);

    /**
     * Dance comments and dance-menu comments page through the same CommentListModel. Sending a
     * comment returns CommentModel, and fetching replies returns CommentRespModel.
     */
    @FormUrlEncoded
    @POST("comment/dance/page")
    Call<BaseModel<CommentListModel>> getDanceCommentList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("comment/danceMenu/page")
    Call<BaseModel<CommentListModel>> getDanceMenuCommentList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("comment/dance/send")
    Call<BaseModel<CommentModel>> danceSendComment(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("comment/danceMenu/send")
    Call<BaseModel<CommentModel>> danceMenuSendComment(@FieldMap Map<String, String> fields);

    /**
     * Reply fetching has one path for both comment kinds, unlike paging and sending, which are
     * split into dance and danceMenu paths.
     */
    @FormUrlEncoded
    @POST("comment/children")
    Call<BaseModel<CommentRespModel>> getCommentChildren(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("comment/like")
    Call<BaseModel<JsonElement>> updateCommentLike(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("comment/delete")
    Call<BaseModel<JsonElement>> deleteComment(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/dance/recent")
    Call<BaseModel<UserPersonalModel>> getUserDanceRecent(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/dance/collect")
    Call<BaseModel<UserPersonalModel>> getUserDanceCollect(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/danceMenu/collect")
    Call<BaseModel<UserPersonalModel>> getUserDanceMenuCollect(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/danceMenu/selfBuilt")
    Call<BaseModel<UserPersonalModel>> getUserDanceMenuSelfBuilt(@FieldMap Map<String, String> fields);

    /**
     * The like and collect toggles for single dances and for dance menus are four separate paths.
     * All four return a String payload.
     */
    @FormUrlEncoded
    @POST("course/dance/updateUserLike")
    Call<BaseModel<String>> updateUserDanceLike(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/dance/updateUserCollect")
    Call<BaseModel<String>> updateUserDanceCollect(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/detail")
    Call<BaseModel<DanceMenuDetailModel>> getFetchDanceMenu(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/updateUserLike")
    Call<BaseModel<String>> updateUserDanceMenuLike(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/updateUserCollect")
    Call<BaseModel<String>> updateUserDanceMenuCollect(@FieldMap Map<String, String> fields);

    /**
     * The presigned URL comes back as a raw JsonElement rather than a String. The caller must take
     * the value out of the tree itself.
     */
    @FormUrlEncoded
    @POST("oss/presignedUrl")
    Call<BaseModel<JsonElement>> presignUrl(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/uploadPushClientId")
    Call<BaseModel> uploadPushClientId(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/message")
    Call<BaseModel<UserCenterMessageModel>> fetchUserCenterMessage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/message/clear")
    Call<BaseModel<String>> clearUserMessage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("search/hotword")
    Call<BaseModel<SearchHotwordListModel>> getSearchHotword(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("search")
    Call<BaseModel<YSJDSearchResultListModel>> getSearchResult(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("search/leaveMessage")
    Call<BaseModel<String>> postLeaveMessage(@FieldMap Map<String, String> fields);

    /**
     * getHBInfo and verifyCoupon convert into the same HBCreditModel. Code that reads one response
     * can therefore read the other.
     */
    @FormUrlEncoded
    @POST("schedule/getHBInfo")
    Call<BaseModel<HBCreditModel>> getHBInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/coupon")
    Call<BaseModel<HBCreditModel>> verifyCoupon(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("subscribe/aliOrderQuery")
    Call<BaseModel<EnrollModel>> subscribeAlipayOrderQuery(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("subscribe/wxOrderQuery")
    Call<BaseModel<EnrollModel>> subscribeWXOrderQuery(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/getVipCoach")
    Call<BaseModel<CoachPlusModel>> getVipCoach(@FieldMap Map<String, String> fields);

    /**
     * JsonObject is narrower than JsonElement. If the payload is an array or a primitive, Gson
     * cannot convert it and the Call reports a failure.
     */
    @FormUrlEncoded
    @POST("user/bindCoachPlus")
    Call<BaseModel<JsonObject>> bindCoachPlus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/getQuestionnaire")
    Call<BaseModel<QuestionnaireModel>> getScheduleQuestionnaire(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/member/page")
    Call<BaseModel<VipInfoModel>> getUserMemberInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/customize/coachList")
    Call<BaseModel<SlimPlanCoachListModel>> getScheduleCustomizeCoachList(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("schedule/customize/count")
    Call<BaseModel<String>> getScheduleCustomizeCount(@FieldMap Map<String, String> fields);

    /**
     * The payload is a List, so the response must hold a JSON array. An empty array gives an empty
     * list.
     */
    @FormUrlEncoded
    @POST("launchPopup/list")
    Call<BaseModel<List<LaunchPopupModel>>> launchPopupDetail(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/dance/complete/next")
    Call<BaseModel<YSJDNextDanceInfo>> getJustDanceNextCourseInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("user/preference/modify")
    Call<BaseModel<UserPreferenceRecommendDanceList>> modifyUserDancePreference(@FieldMap Map<String, String> fields);

    /**
     * join, kickOutPlayer, changeDanceCourse, startGame, userPostReady, createRoom, getRoomStatus
     * and exitGame all return YSLNRoomCommonResponse. exitRoom and sendPlayerMessage return a raw
     * JsonElement instead.
     */
    @FormUrlEncoded
    @POST("room/user/join")
    Call<BaseModel<YSLNRoomCommonResponse>> joinRoom(@FieldMap Map<String, String> fields);

    /**
     * Leaving the room uses room/user/exit, while exitGame below uses game/user/exit. These are
     * two distinct endpoints with different payload types.
     */
    @FormUrlEncoded
    @POST("room/user/exit")
    Call<BaseModel<JsonElement>> exitRoom(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/user/kickout")
    Call<BaseModel<YSLNRoomCommonResponse>> kickOutPlayer(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/course/change")
    Call<BaseModel<YSLNRoomCommonResponse>> changeDanceCourse(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("game/start")
    Call<BaseModel<YSLNRoomCommonResponse>> startGame(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/user/send")
    Call<BaseModel<JsonElement>> sendPlayerMessage(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/user/status")
    Call<BaseModel<YSLNRoomCommonResponse>> userPostReady(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("course/pk/list")
    Call<BaseModel<YSLNCourseListModel>> getPkCourseList(@FieldMap Map<String, String> fields);

    /**
     * getLNDanceReport fetches a YSLNCourseReportModel. reportLNDanceInfo below posts the caller's
     * fields and gets back a YSLNPlayerStatusModel.
     */
    @FormUrlEncoded
    @POST("game/report")
    Call<BaseModel<YSLNCourseReportModel>> getLNDanceReport(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("game/user/report")
    Call<BaseModel<YSLNPlayerStatusModel>> reportLNDanceInfo(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/online/create")
    Call<BaseModel<YSLNRoomCommonResponse>> createRoom(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("room/status")
    Call<BaseModel<YSLNRoomCommonResponse>> getRoomStatus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("game/user/exit")
    Call<BaseModel<YSLNRoomCommonResponse>> exitGame(@FieldMap Map<String, String> fields);

    /**
     * Creating and updating a dance menu both return DanceMenuModel. Deleting a menu returns only
     * a String payload.
     */
    @FormUrlEncoded
    @POST("danceMenu/create")
    Call<BaseModel<DanceMenuModel>> createDanceMenu(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/update")
    Call<BaseModel<DanceMenuModel>> updateDanceMenu(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/delete")
    Call<BaseModel<String>> deleteDanceMenu(@FieldMap Map<String, String> fields);

    /**
     * Adding a dance to a menu returns CreateDanceModel. Removing one and sorting return String
     * payloads.
     */
    @FormUrlEncoded
    @POST("danceMenu/createDance")
    Call<BaseModel<CreateDanceModel>> createDanceToMenu(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("danceMenu/deleteDance")
    Call<BaseModel<String>> deleteDanceToMenu(@FieldMap Map<String, String> fields);

    /**
     * The request carries only string keys and values. Any ordering or list of items must
     * therefore be flattened by the caller into string fields before the call.
     */
    @FormUrlEncoded
    @POST("danceMenu/sort")
    Call<BaseModel<String>> sortDanceToMenu(@FieldMap Map<String, String> fields);
}
