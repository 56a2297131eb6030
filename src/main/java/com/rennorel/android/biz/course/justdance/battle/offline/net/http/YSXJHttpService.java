/*
 * Declares the Retrofit endpoints under dance/ on the server, all relative to the base URL passed
 * to YSXJRequest.init. Every method is a form-encoded POST whose fields come straight from the
 * params map. Each reply is parsed into a YSXJWSBaseModel wrapping that endpoint's payload type:
 * server state, course, report, room status, battle status, or a raw JsonElement for player info.
 * postUserInfo and postReady use the raw wrapper with no payload type. Methods only build Call
 * objects, and nothing is sent until YSXJRequest enqueues them.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.net.http;

import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJBattleStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJRoomStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJServerStateModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.google.gson.JsonElement;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * YSXJRequest builds two instances of this interface that differ only in connect timeout. Either
 * instance can serve any method, but getStatus and getBattleStatus are also called on the
 * short-timeout instance.
 */
public interface YSXJHttpService {

    /**
     * 获取基本状态
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getStatus")
    Call<YSXJWSBaseModel<YSXJServerStateModel>> getStatus(@FieldMap Map<String, String> params);

    /**
     * 提交用户信息
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/postUserInfo")
    Call<YSXJWSBaseModel> postUserInfo(@FieldMap Map<String, String> params);

    /**
     * 获取课程基本参数
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getCourseModel")
    Call<YSXJWSBaseModel<CourseModel>> getCourseModel(@FieldMap Map<String, String> params);

    /**
     * 获取结算页信息
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getReportModel")
    Call<YSXJWSBaseModel<YSXJCourseReportModel>> getReportModel(@FieldMap Map<String, String> params);

    /**
     * 准备
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/postReady")
    Call<YSXJWSBaseModel> postReady(@FieldMap Map<String, String> params);

    /**
     * 获取用户信息
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getPlayerInfo")
    Call<YSXJWSBaseModel<JsonElement>> getPlayerInfo(@FieldMap Map<String, String> params);

    /**
     * 获取房间状态
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getRoomStatus")
    Call<YSXJWSBaseModel<YSXJRoomStatusModel>> getRoomStatus(@FieldMap Map<String, String> params);

    /**
     * 获取机位状态
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("dance/getBattleStatus")
    Call<YSXJWSBaseModel<YSXJBattleStatusModel>> getBattleStatus(@FieldMap Map<String, String> params);
}
