/*
 * Builds two Retrofit clients for the dance-battle HTTP endpoints and exposes one method per
 * endpoint. One client has a 1-second connect timeout and is used for polling; the other has 3
 * seconds and is used for one-off requests. init must run before any request method, because it
 * creates the token interceptor and both services. The two interval methods share one call list,
 * so a new poll cancels any poll still pending. The other methods enqueue through the inherited
 * callback helper.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.net.http;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJBattleStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJRoomStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJServerStateModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.http.BaseHttpException;
import com.rennorel.android.core.http.BaseRequest;
import com.rennorel.android.core.http.BasicParamsInterceptor;
import com.rennorel.android.core.http.RequestListener;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class YSXJRequest extends BaseRequest {
    private static final String TAG = "YSXJRequest";

    /**
     * Connect timeout in seconds for the polling service. Only the connect phase is set here, so
     * read and write use OkHttp's defaults.
     */
    private static final int INTERVAL_DEFAULT_TIMEOUT = 1;
    private static final int NORMAL_DEFAULT_TIMEOUT = 3;

    /**
     * Marked volatile so that the double-checked lock in getInstance cannot hand another thread a
     * partly constructed instance.
     */
    private static volatile YSXJRequest mInstance;
    private YSXJHttpService mYSXJIntervalHttpService;
    private YSXJHttpService mYSXJNormalHttpService;
    private BasicParamsInterceptor mParamsInterceptor;
    /**
     * Holds the pending polling calls from both interval methods. Each poll clears the list and
     * then adds its own call, so after a poll starts the list holds exactly one entry.
     */
    private List<Call<?>> callStatusList;
    /**
     * Stays empty until the first init, which compares it with the new URL to decide whether to
     * rebuild the services.
     */
    private String mBaseUrl = "";

    private YSXJRequest() {
        callStatusList = new ArrayList<>();
    }

    public static YSXJRequest getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (YSXJRequest.class) {
                if (mInstance == null) {
                    mInstance = new YSXJRequest();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化
     *
     * @param baseUrl base url
     */
    public void init(String baseUrl) {
        // Rebuilds only on first use or when the URL changes. Calling again with the same URL does
        // nothing, so the token stays the one read at the last rebuild.
        if (TextUtils.isEmpty(mBaseUrl) || !baseUrl.equals(mBaseUrl)) {
            mBaseUrl = baseUrl;
            // This must be assigned before createService runs, because createService reads this
            // field when it builds each client.
            mParamsInterceptor = new BasicParamsInterceptor.Builder()
                    .addParam("token", LoginController.getToken())
                    .build();
            // Both services share the base URL and interceptor and differ only in connect timeout:
            // 1 s for this one and 3 s for the normal one.
            mYSXJIntervalHttpService = createService(baseUrl, YSXJHttpService.class, INTERVAL_DEFAULT_TIMEOUT);
            mYSXJNormalHttpService = createService(baseUrl, YSXJHttpService.class, NORMAL_DEFAULT_TIMEOUT);
        }
    }

    private <T> T createService(@NonNull String baseUrl, @NonNull Class<T> service, int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(mParamsInterceptor);

        // Gson turns the JSON reply into the generic YSXJWSBaseModel types declared on the
        // interface.
        return new Retrofit.Builder()
                .client(builder.connectTimeout(timeout, TimeUnit.SECONDS).build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(service);
    }

    /**
     * 间隔获取机位状态
     *
     * @param params   请求参数
     * @param listener callback
     */
    public void intervalGetStatus(Map<String, String> params, final RequestListener<YSXJWSBaseModel<YSXJServerStateModel>> listener) {
        // Cancels every poll still pending from either interval method before starting a new one.
        // Retrofit reports a canceled call through onFailure, so the earlier listener gets a
        // failure instead of a late result.
        if (callStatusList != null) {
            if (!callStatusList.isEmpty()) {
                for (int i = 0; i < callStatusList.size(); i++) {
                    if (!callStatusList.get(i).isCanceled()) {
                        callStatusList.get(i).cancel();
                    }
                }
                callStatusList.clear();
            }
        }
        Call<YSXJWSBaseModel<YSXJServerStateModel>> call = mYSXJIntervalHttpService.getStatus(params);
        callStatusList.add(call);
        call.enqueue(new Callback<YSXJWSBaseModel<YSXJServerStateModel>>() {
            @Override
            public void onResponse(@NonNull Call<YSXJWSBaseModel<YSXJServerStateModel>> call1, @NonNull Response<YSXJWSBaseModel<YSXJServerStateModel>> response) {
                // Retrofit leaves the body null for non-2xx replies. For example, an HTTP 500 ends
                // up here and is reported through onFailure as a BaseHttpException carrying the
                // response text.
                if (response.body() == null) {
                    // 请求成功却没返回基本模型
                    onFailure(call1, new BaseHttpException(response.toString()));
                } else {
                    listener.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<YSXJWSBaseModel<YSXJServerStateModel>> call1, @NonNull Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * 普通方式获取机位状态
     *
     * @param params   请求参数
     * @param listener callback
     */
    public void normalGetStatus(Map<String, String> params, final RequestListener<YSXJWSBaseModel<YSXJServerStateModel>> listener) {
        // These calls are not tracked in the call list, so repeated normal requests run side by
        // side and a new poll never cancels them.
        mYSXJNormalHttpService.getStatus(params).enqueue(callback(listener));
    }


    /**
     * 提交个人信息
     *
     * @param params   请求参数
     * @param listener callback
     */
    public void postUserInfo(Map<String, String> params, final RequestListener<YSXJWSBaseModel> listener) {
        mYSXJNormalHttpService.postUserInfo(params).enqueue(callback(listener));
    }

    /**
     * 获取课程参数
     *
     * @param params   请求参数
     * @param listener callback
     */
    public void getCourseModel(Map<String, String> params, final RequestListener<YSXJWSBaseModel<CourseModel>> listener) {
        mYSXJNormalHttpService.getCourseModel(params).enqueue(callback(listener));
    }

    /**
     * Like the methods above, this uses the 3-second service and the inherited callback helper.
     */
    public void getReportModel(Map<String, String> params, final RequestListener<YSXJWSBaseModel<YSXJCourseReportModel>> listener) {
        mYSXJNormalHttpService.getReportModel(params).enqueue(callback(listener));
    }

    public void postReady(Map<String, String> params, final RequestListener<YSXJWSBaseModel> listener) {
        mYSXJNormalHttpService.postReady(params).enqueue(callback(listener));
    }

    public void getPlayerInfo(Map<String, String> params, final RequestListener<YSXJWSBaseModel<JsonElement>> listener) {
        mYSXJNormalHttpService.getPlayerInfo(params).enqueue(callback(listener));
    }

    public void getRoomStatus(Map<String, String> params, final RequestListener<YSXJWSBaseModel<YSXJRoomStatusModel>> listener) {
        mYSXJNormalHttpService.getRoomStatus(params).enqueue(callback(listener));
    }

    /**
     * 间隔获取机位状态
     * @param params 请求参数
     * @param listener callback
     */
    public void intervalGetBattleStatus(Map<String, String> params, final RequestListener<YSXJWSBaseModel<YSXJBattleStatusModel>> listener) {
        // Uses the same cancel-then-track steps and the same shared list as intervalGetStatus.
        // Starting a battle-status poll therefore cancels a pending server-status poll, and the
        // reverse also holds.
        if (callStatusList != null) {
            if (!callStatusList.isEmpty()) {
                for (int i = 0; i < callStatusList.size(); i++) {
                    if (!callStatusList.get(i).isCanceled()) {
                        callStatusList.get(i).cancel();
                    }
                }
                callStatusList.clear();
            }
        }
        Call<YSXJWSBaseModel<YSXJBattleStatusModel>> call = mYSXJIntervalHttpService.getBattleStatus(params);
        callStatusList.add(call);
        call.enqueue(new Callback<YSXJWSBaseModel<YSXJBattleStatusModel>>() {
            @Override
            public void onResponse(Call<YSXJWSBaseModel<YSXJBattleStatusModel>> call, Response<YSXJWSBaseModel<YSXJBattleStatusModel>> response) {
                // Handles a null body the same way as intervalGetStatus: a non-2xx reply is turned
                // into a failure.
                if (response.body() == null) {
                    // 请求成功却没返回基本模型
                    onFailure(call, new BaseHttpException(response.toString()));
                } else {
                    listener.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<YSXJWSBaseModel<YSXJBattleStatusModel>> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }
}
