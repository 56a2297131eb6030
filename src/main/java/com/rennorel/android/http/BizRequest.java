/*
 * Wraps each backend call of the app's Retrofit service behind one shared, lazily created
 * instance. Screens pass a parameter map and a RequestListener and never touch Retrofit directly.
 * The constructor builds the service once, with an interceptor that signs a common field map, and
 * picks a debug host when debug tools are on. Most methods hand the listener to the inherited
 * callback helper. A few write their own callback to turn a null body into a failure, update the
 * cache or analytics, or keep Call handles so pending presign and dance-report requests can be
 * cancelled. Both bizIntercept overrides add app-wide reactions.
 */
package com.rennorel.android.http;

import android.text.TextUtils;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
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
import com.rennorel.android.biz.login.LoginController;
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
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseHttpException;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.BaseRequest;
import com.rennorel.android.core.http.BasicParamsInterceptor;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.http.RequestManager;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.download.model.CloudTokenModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.collection.GrowingIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends BaseRequest, which supplies the callback(listener) helper that most methods here use and
 * the bizIntercept hooks that this class overrides. getInstance hands out one shared instance. The
 * constructor is also public, and each instance it makes runs the interceptor and service setup
 * again.
 */
public class BizRequest extends BaseRequest {
    private static final String TAG = "BizRequest";

    /**
     * Assigned only in the constructor, against the host chosen there. Every request method goes
     * through it, so the base URL is fixed for the life of this instance.
     */
    private BizHttpService mBizHttpService;
    /**
     * Built once from BizCommonFieldMap.buildCommonFieldMap() through signPrivateParams. It is
     * passed to RequestManager before the service is created, and the field keeps that same
     * reference afterwards.
     */
    private BasicParamsInterceptor mParamsInterceptor;
    /**
     * volatile so that, under the Java memory model, the double-checked lock in getInstance never
     * gives another thread a reference to a half-constructed object.
     */
    private static volatile BizRequest mInstance;

    /**
     * Holds pending dance-report calls. reportLNDanceInfo cancels and clears everything here
     * before adding its new call, so after each report this list holds exactly one entry.
     */
    private List<Call<BaseModel<YSLNPlayerStatusModel>>> mGameReportCalls;
    /**
     * Each call made by presignUrl is added here. Entries are removed only when
     * cancelAllPresignRequest cancels and clears the whole list, so completed calls stay in it
     * until then.
     */
    private List<Call<BaseModel<JsonElement>>> mPresignUrlCalls;


    /**
     * Double-checked locking. The first unsynchronized test keeps the common path lock-free. The
     * second test inside the lock stops two threads that both saw null from each building an
     * instance. The first call runs the constructor, so the debug-host setting at that moment
     * fixes the base URL for the shared instance.
     */
    public static BizRequest getInstance() {
        if (mInstance == null) {
            synchronized (BizRequest.class) {
                if (mInstance == null) {
                    mInstance = new BizRequest();
                }
            }
        }
        return mInstance;
    }

    /**
     * Setup order matters here: the signing interceptor is built first, then the host is chosen,
     * and only then is the service created with both. The two call lists are created last and are
     * empty when the constructor returns.
     */
    public BizRequest() {
        mParamsInterceptor = new BasicParamsInterceptor.Builder()
                .signPrivateParams(BizCommonFieldMap.buildCommonFieldMap())
                .build();

        // This is the default base URL. A stored debug host replaces it only when debug tools are
        // on and that stored host is neither null nor empty. For example, with debug on and
        // nothing stored, TextUtils.isEmpty returns true and this default is kept.
        String host = "https://backend.example/api/v2/";
        if (DebugToolsManager.isOpenDebug(BizApplication.getInstance())){
            String temp = DebugToolsManager.getDebugHost(BizApplication.getInstance());
            if (!TextUtils.isEmpty(temp)){
                host = temp;
            }
        }

        // addInterceptors is called before createService in the same chain, so the interceptor is
        // already on the shared RequestManager when this service is created.
        mBizHttpService = RequestManager.getInstance()
                .addInterceptors(mParamsInterceptor)
                .createService(host, BizHttpService.class);

        // Both lists start empty here. presignUrl and reportLNDanceInfo rely on them existing:
        // reportLNDanceInfo adds to its list without a null check.
        if (mGameReportCalls == null) {
            mGameReportCalls = new ArrayList<>();
        }

        if (mPresignUrlCalls == null) {
            mPresignUrlCalls = new ArrayList<>();
        }
    }

    public void refresh() {

    }

    /**
     * Runs the base handling first, then two independent checks on the parsed model. A
     * user-illegal result posts LogoutEvent on the event bus. An illegal result shows the server's
     * hint as a toast. A single model can trigger both, which produces a logout event and a toast
     * together.
     */
    @Override
    public void bizIntercept(BaseModel baseModel) {
        super.bizIntercept(baseModel);
        if (baseModel.isUserIllegal()) {
            EventBusManager.post(new EventBusEvents.LogoutEvent());
        }

        if (baseModel.isIllegal()) {
            ToastManager.show(BizApplication.getInstance(), baseModel.getHint());
        }
    }

    /**
     * Runs the base handling for a thrown error first. With debug tools on, the raw exception
     * message is shown in a long toast. Otherwise only the fixed localized network-failure string
     * is shown, so exception text reaches the screen only in debug mode.
     */
    @Override
    public void bizIntercept(Throwable throwable) {
        super.bizIntercept(throwable);
        if (DebugToolsManager.isOpenDebug(BizApplication.getInstance())){
            ToastManager.showLengthLong(BizApplication.getInstance(),throwable.getMessage());
        }else {
            ToastManager.show(BizApplication.getInstance(), BizApplication.getInstance().getResources().getString(R.string.network_fail_toast_text));
        }

    }
    
    /**
     * Like most wrappers below, this builds the Retrofit call from the caller's map and enqueues
     * it with the inherited callback(listener). The request runs asynchronously and its result
     * reaches the listener through BaseRequest's shared handling. No Call handle is kept, so this
     * request cannot be cancelled through this class.
     */
    public void fetchMotionList(Map<String, String> params, RequestListener<BaseModel<List<MotionModel>>> listener) {
        mBizHttpService.fetchMotionList(params).enqueue(callback(listener));
    }

    /**
     * The login result goes straight to the listener. Unlike getInfo, nothing here writes the
     * returned LoginModel into BizCache or sends analytics.
     */
    public void login(Map<String, String> params, RequestListener<BaseModel<LoginModel>> listener) {
        mBizHttpService.login(params).enqueue(callback(listener));
    }

    /**
     * sendCode and verifyCode use a raw BaseModel with no bound data type. Listeners get only what
     * BaseModel itself exposes.
     */
    public void sendCode(Map<String, String> params, RequestListener<BaseModel> listener) {
        mBizHttpService.sendCode(params).enqueue(callback(listener));
    }

    public void verifyCode(Map<String, String> params, RequestListener<BaseModel> listener) {
        mBizHttpService.verifyCode(params).enqueue(callback(listener));
    }

    public void fetchCategoryList(Map<String, String> params, RequestListener<BaseModel<List<CategoryModel>>> listener) {
        mBizHttpService.fetchCategoryList(params).enqueue(callback(listener));
    }

    public void fetchCourseList(Map<String, String> params, RequestListener<BaseModel<List<CourseModel>>> listener) {
        mBizHttpService.fetchCourseList(params).enqueue(callback(listener));
    }

    public void fetchCourseDetail(Map<String, String> params, RequestListener<BaseModel<CourseModel>> listener) {
        mBizHttpService.fetchCourseDetail(params).enqueue(callback(listener));
    }

    /**
     * The data arrives as a String-to-Integer map exactly as the service returns it. This wrapper
     * does no reshaping or sorting.
     */
    public void fetchHistoryGroupByDay(Map<String, String> params, RequestListener<BaseModel<Map<String, Integer>>> listener) {
        mBizHttpService.fetchHistoryGroupByDay(params).enqueue(callback(listener));
    }

    @Deprecated
    public void fetchScheduleList(Map<String, String> params, RequestListener<BaseModel<Map<String,List<ScheduleModel>>>> listener) {
        mBizHttpService.fetchScheduleList(params).enqueue(callback(listener));
    }

    /**
     * Guarded by LoginController.isLogin(). When no user is logged in, no request is made and the
     * listener is never called, neither onResponse nor onFailure. A caller that shows a loading
     * state must not wait on this listener to clear it.
     */
    public void fetchCalendar(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        if (LoginController.isLogin()) {
            mBizHttpService.fetchCalendar(params).enqueue(callback(listener));
        }
    }

    public void fetchScheduleDay(Map<String, String> params, RequestListener<BaseModel<TodayScheduleModel>> listener) {
        mBizHttpService.fetchScheduleDay(params).enqueue(callback(listener));
    }

    public void fetchUnLock(Map<String, String> params, RequestListener<BaseModel<UnLockModel>> listener) {
        mBizHttpService.fetchUnLock(params).enqueue(callback(listener));
    }

    public void fetchAdColumn(Map<String, String> params, RequestListener<BaseModel<List<AdModel>>> listener) {
        mBizHttpService.fetchAdColumn(params).enqueue(callback(listener));
    }

    public void postCourseComplete(Map<String, String> params, RequestListener<BaseModel<ReportModel>> listener) {
        mBizHttpService.postCourseComplete(params).enqueue(callback(listener));
    }

    public void postMotionComplete(Map<String, String> params, RequestListener<BaseModel<ReportModel>> listener) {
        mBizHttpService.postMotionComplete(params).enqueue(callback(listener));
    }

    /**
     * Uses its own Callback instead of callback(listener). After the listener receives the updated
     * user, the returned gender and age are set as GrowingIO people variables. All of this runs
     * only when the listener is non-null; with a null listener the response is dropped and no
     * analytics are sent.
     */
    public void modifyUserInfo(Map<String, String> params, final RequestListener<BaseModel<LoginModel>> listener) {
        mBizHttpService.modifyUserInfo(params).enqueue(new Callback<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(Call<BaseModel<LoginModel>> call, Response<BaseModel<LoginModel>> response) {
                if (listener != null) {
                    // Retrofit leaves body null for non-2xx responses. That case is wrapped in a
                    // BaseHttpException and routed through this callback's own onFailure, so the
                    // listener sees one failure path for both transport errors and bad statuses.
                    if (response.body() == null) {
                        onFailure(call, new BaseHttpException(response.toString()));
                        return;
                    }
                    // The listener is told before the analytics block runs. The try/catch below
                    // means any exception there, including a NullPointerException from a null data
                    // object, is only printed and never reaches the listener.
                    listener.onResponse(response.body());
                    try {
                        GrowingIO gio = GrowingIO.getInstance();
                        JSONObject peopleVariable = new JSONObject();
                        // A gender value of 1 maps to the first label. Any other value maps to the
                        // second label, so there is no third or unknown case.
                        if (response.body().data.gender == 1){
                            peopleVariable.put("gender","男");
                        }else {
                            peopleVariable.put("gender","女");
                        }
                        // Age is sent as text; for example, 25 becomes "25".
                        peopleVariable.put("age", String.valueOf(response.body().data.age));
                        gio.setPeopleVariable(peopleVariable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            // Reached in two ways: from Retrofit on transport errors, and from onResponse above
            // when the body is null.
            @Override
            public void onFailure(Call<BaseModel<LoginModel>> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    public void scheduleEnroll(Map<String, String> params, RequestListener<BaseModel<EnrollModel>> listener) {
        mBizHttpService.scheduleEnroll(params).enqueue(callback(listener));
    }

    /**
     * WeChat and Alipay purchases follow the same two steps: a subscribe call that returns payment
     * parameters, then an order query. Both order queries return EnrollModel, the same type as
     * scheduleEnroll.
     */
    public void subscribeWxPay(Map<String, String> params, RequestListener<BaseModel<WxPayModel>> listener) {
        mBizHttpService.subscribeWxPay(params).enqueue(callback(listener));
    }

    public void subscribeWXOrderQuery(Map<String, String> params, RequestListener<BaseModel<EnrollModel>> listener) {
        mBizHttpService.subscribeWXOrderQuery(params).enqueue(callback(listener));
    }

    public void fetchHistoryDay(Map<String, String> params, RequestListener<BaseModel<List<ReportModel>>> listener) {
        mBizHttpService.fetchHistoryDay(params).enqueue(callback(listener));
    }

    public void fetchStatistics(Map<String, String> params, RequestListener<BaseModel<StatisticsModel>> listener) {
        mBizHttpService.fetchStatistics(params).enqueue(callback(listener));
    }

    public void fetchServiceCardList(Map<String, String> params, RequestListener<BaseModel<List<ServiceCardModel>>> listener) {
        mBizHttpService.fetchServiceCardList(params).enqueue(callback(listener));
    }

    public void fetchServiceCardDetail(Map<String, String> params, RequestListener<BaseModel<ServiceCardModel>> listener) {
        mBizHttpService.fetchServiceCardDetail(params).enqueue(callback(listener));
    }

    /**
     * Passes the cloud token result through unchanged. Nothing in this class stores or refreshes
     * the token.
     */
    public void fetchCloudToken(Map<String, String> params, RequestListener<BaseModel<CloudTokenModel>> listener) {
        mBizHttpService.fetchCloudToken(params).enqueue(callback(listener));
    }

    @Deprecated
    public void fetchCurrentTask(Map<String, String> params, RequestListener<BaseModel<CurrentTaskModel>> listener) {
        mBizHttpService.fetchCurrentTask(params).enqueue(callback(listener));
    }

    /**
     * One-click login returns a LoginModel like login. As with login, nothing here caches it.
     */
    public void oneClickLogin(Map<String, String> params, RequestListener<BaseModel<LoginModel>> listener) {
        mBizHttpService.oneClickLogin(params).enqueue(callback(listener));
    }

    public void launchPopupDetail(Map<String, String> params,RequestListener<BaseModel<List<LaunchPopupModel>>> listener){
        mBizHttpService.launchPopupDetail(params).enqueue(callback(listener));
    }

    public void fetchScheduleDetail(Map<String, String> params, RequestListener<BaseModel<ScheduleModel>> listener){
        mBizHttpService.fetchScheduleDetail(params).enqueue(callback(listener));
    }

    public void launchPage(Map<String, String> params,RequestListener<BaseModel<LaunchPageModel>> listener){
        mBizHttpService.launchPage(params).enqueue(callback(listener));
    }

    /**
     * The public name differs from the service method: this calls getVipCoach.
     */
    public void getCoachPlus(Map<String, String> params, RequestListener<BaseModel<CoachPlusModel>> listener) {
        mBizHttpService.getVipCoach(params).enqueue(callback(listener));
    }

    public void bindCoachPlus(Map<String, String> params, RequestListener<BaseModel<JsonObject>> listener) {
        mBizHttpService.bindCoachPlus(params).enqueue(callback(listener));
    }

    /**
     * Custom callback. After passing the body to the listener, it stores the returned LoginModel
     * in BizCache and sends dancePrivilegeTrackingName to GrowingIO. Both steps run after
     * listener.onResponse, so a listener that reads BizCache inside onResponse still sees the
     * previous model.
     */
    public void getInfo(Map<String, String> params, final RequestListener<BaseModel<LoginModel>> listener) {
        mBizHttpService.getInfo(params).enqueue(new Callback<BaseModel<LoginModel>>() {
            @Override
            public void onResponse(Call<BaseModel<LoginModel>> call, Response<BaseModel<LoginModel>> response) {
                // The cache and analytics updates both sit inside this null check. Calling getInfo
                // with a null listener therefore leaves BizCache unchanged.
                if (listener != null) {
                    if (response.body() == null) {
                        onFailure(call, new BaseHttpException(response.toString()));
                        return;
                    }
                    listener.onResponse(response.body());

                    try {
                        // The cache write is inside the try. If it throws, the analytics lines are
                        // skipped too. A null data object is still handed to setLoginModel, and
                        // the field read on the next lines then throws, which the catch prints.
                        BizCache.getInstance().setLoginModel(response.body().data);
                        GrowingIO gio = GrowingIO.getInstance();
                        JSONObject peopleVariable = new JSONObject();
                        peopleVariable.put("danceVipLevel", response.body().data.dancePrivilegeTrackingName);
                        gio.setPeopleVariable(peopleVariable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<BaseModel<LoginModel>> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Completion posts share the ReportModel result type: this one, postCourseComplete and
     * postMotionComplete. Dance completion uses DanceReportModel instead.
     */
    public void postAccompanyCourseComplete(Map<String, String> params, RequestListener<BaseModel<ReportModel>> listener) {
        mBizHttpService.postAccompanyCourseComplete(params).enqueue(callback(listener));
    }

    public void fetchPhysicalReportList(Map<String, String> params, RequestListener<BaseModel<PhysicalReportModel>> listener) {
        mBizHttpService.fetchPhysicalReportList(params).enqueue(callback(listener));
    }

    public void postPhysicalReportComplete(Map<String, String> params, RequestListener<BaseModel<PhysicalCompleteModel>> listener) {
        mBizHttpService.postPhysicalReportComplete(params).enqueue(callback(listener));
    }

    public void fetchPhysicalCourseDetail(Map<String, String> params, RequestListener<BaseModel<PhysicalDetailModel>> listener) {
        mBizHttpService.fetchPhysicalCourseDetail(params).enqueue(callback(listener));
    }

    /**
     * Upload settings are fetched on demand each time. This class keeps no copy between calls.
     */
    public void getUploadConfig(Map<String, String> params, RequestListener<BaseModel<UploadConfigModel>> listener) {
        mBizHttpService.getUploadConfig(params).enqueue(callback(listener));
    }

    public void subscribeAlipay(Map<String, String> params, RequestListener<BaseModel<AlipayModel>> listener) {
        mBizHttpService.subscribeAlipay(params).enqueue(callback(listener));
    }

    public void subscribeAlipayOrderQuery(Map<String, String> params, RequestListener<BaseModel<EnrollModel>> listener) {
        mBizHttpService.subscribeAlipayOrderQuery(params).enqueue(callback(listener));
    }

    public void getHBInfo(Map<String, String> params, RequestListener<BaseModel<HBCreditModel>> listener){
        mBizHttpService.getHBInfo(params).enqueue(callback(listener));
    }

    /**
     * verifyCoupon returns the same HBCreditModel type as getHBInfo, so both feed one model on the
     * caller's side.
     */
    public void verifyCoupon(Map<String, String> params, RequestListener<BaseModel<HBCreditModel>> listener){
        mBizHttpService.verifyCoupon(params).enqueue(callback(listener));
    }

    public void getNoviceCourse(Map<String, String> params, RequestListener<BaseModel<CourseModel>> listener){
        mBizHttpService.getNoviceCourse(params).enqueue(callback(listener));
    }

    /**
     * Raw BaseModel with no bound data type, as with sendCode.
     */
    public void noviceCourseComplete(Map<String, String> params, RequestListener<BaseModel> listener){
        mBizHttpService.noviceCourseComplete(params).enqueue(callback(listener));
    }

    public void getExerciseData(Map<String, String> params, RequestListener<BaseModel<ExerciseInfo>> listener){
        mBizHttpService.getExerciseData(params).enqueue(callback(listener));
    }

    public void getBodyDataStatus(Map<String, String> params, RequestListener<BaseModel<BodyDataStatusModel>> listener){
        mBizHttpService.getBodyDataStatus(params).enqueue(callback(listener));
    }

    public void getBodyData(Map<String, String> params, RequestListener<BaseModel<BodyDataModel>> listener){
        mBizHttpService.getBodyData(params).enqueue(callback(listener));
    }

    /**
     * The body-data delete returns String data, while create returns a UserBodyDataModel.
     */
    public void deleteBodyData(Map<String, String> params, RequestListener<BaseModel<String>> listener){
        mBizHttpService.deleteBodyData(params).enqueue(callback(listener));
    }

    public void createBodyData(Map<String, String> params, RequestListener<BaseModel<UserBodyDataModel>> listener){
        mBizHttpService.createBodyData(params).enqueue(callback(listener));
    }

    /**
     * JsonElement data binds no model type, so the caller parses the list itself.
     */
    public void getExerciseReportList(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener){
        mBizHttpService.getExerciseReportList(params).enqueue(callback(listener));
    }

    public void getExerciseReport(Map<String, String> params, RequestListener<BaseModel<ReportModel>> listener){
        mBizHttpService.getExerciseReport(params).enqueue(callback(listener));
    }

    /**
     * Calls the service's getFetchDanceList. fetchDanceDetail and fetchDanceMenu below also map to
     * get-prefixed service names.
     */
    public void fetchDanceList(Map<String, String> params, RequestListener<BaseModel<DanceModel>> listener) {
        mBizHttpService.getFetchDanceList(params).enqueue(callback(listener));
    }

    public void fetchDanceDetail(Map<String, String> params, RequestListener<BaseModel<DanceDetailModel>> listener) {
        mBizHttpService.getFetchDanceDetail(params).enqueue(callback(listener));
    }

    public void fetchDanceMenu(Map<String, String> params, RequestListener<BaseModel<DanceMenuDetailModel>> listener) {
        mBizHttpService.getFetchDanceMenu(params).enqueue(callback(listener));
    }

    /**
     * Like and collect toggles for dances and dance menus all return String data. The caller
     * interprets that value.
     */
    public void updateUserDanceMenuLike(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.updateUserDanceMenuLike(params).enqueue(callback(listener));
    }

    public void createDanceMenu(Map<String, String> params, RequestListener<BaseModel<DanceMenuModel>> listener) {
        mBizHttpService.createDanceMenu(params).enqueue(callback(listener));
    }

    public void updateDanceMenu(Map<String, String> params, RequestListener<BaseModel<DanceMenuModel>> listener) {
        mBizHttpService.updateDanceMenu(params).enqueue(callback(listener));
    }

    public void deleteDanceMenu(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.deleteDanceMenu(params).enqueue(callback(listener));
    }

    /**
     * Dance menu list and CRUD calls go through the shared callback. createDanceToMenu,
     * deleteDanceToMenu and sortDanceToMenu change a menu's contents; the others act on whole
     * menus.
     */
    public void fetchDanceMenuList(Map<String, String> params, RequestListener<BaseModel<DanceMenuListModel>> listener) {
        mBizHttpService.fetchDanceMenuList(params).enqueue(callback(listener));
    }

    public void createDanceToMenu(Map<String, String> params, RequestListener<BaseModel<CreateDanceModel>> listener) {
        mBizHttpService.createDanceToMenu(params).enqueue(callback(listener));
    }

    public void deleteDanceToMenu(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.deleteDanceToMenu(params).enqueue(callback(listener));
    }

    public void sortDanceToMenu(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.sortDanceToMenu(params).enqueue(callback(listener));
    }

    public void fetchUserCenterMessage(Map<String, String> params, RequestListener<BaseModel<UserCenterMessageModel>> listener) {
        mBizHttpService.fetchUserCenterMessage(params).enqueue(callback(listener));
    }

    public void clearUserMessage(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.clearUserMessage(params).enqueue(callback(listener));
    }

    /**
     * Posts a finished dance and gets back a DanceReportModel. fetchCourseReportOfDance fetches
     * the same type for later viewing.
     */
    public void postDanceCourseComplete(Map<String, String> params, RequestListener<BaseModel<DanceReportModel>> listener) {
        mBizHttpService.postDanceCourseComplete(params).enqueue(callback(listener));
    }

    public void fetchUnLockPage(Map<String, String> params, RequestListener<BaseModel<DanceUnLockPageModel>> listener) {
        mBizHttpService.fetchUnLockPage(params).enqueue(callback(listener));
    }

    public void fetchBuyPrivilegeCard(Map<String, String> params, RequestListener<BaseModel<BuyPrivilegeCardModel>> listener) {
        mBizHttpService.fetchBuyPrivilegeCard(params).enqueue(callback(listener));
    }

    public void fetchCourseReportOfDance(Map<String, String> params, RequestListener<BaseModel<DanceReportModel>> listener) {
        mBizHttpService.fetchCourseReportOfDance(params).enqueue(callback(listener));
    }

    /**
     * The battle report uses YSXJCourseReportModel, distinct from the online battle report fetched
     * by getLNDanceReport.
     */
    public void fetchCourseReportOfBattle(Map<String, String> params, RequestListener<BaseModel<YSXJCourseReportModel>> listener) {
        mBizHttpService.fetchCourseReportOfBattle(params).enqueue(callback(listener));
    }

    /**
     * Stores the Call in mPresignUrlCalls before enqueueing, so a cancelAllPresignRequest that
     * runs right after this method returns still finds it. The custom callback adds one rule: a
     * null body becomes a BaseHttpException failure. Unlike getInfo, onResponse here does not
     * check the listener for null.
     */
    public void presignUrl(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        Call<BaseModel<JsonElement>> call = mBizHttpService.presignUrl(params);
        if (mPresignUrlCalls != null) {
            mPresignUrlCalls.add(call);
        }
        call.enqueue(new Callback<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(Call<BaseModel<JsonElement>> call, Response<BaseModel<JsonElement>> response) {
                // A null body, as for a non-2xx status, is sent through the local onFailure, which
                // does check the listener for null.
                if (response.body() == null) {
                    onFailure(call, new BaseHttpException(response.toString()));
                } else {
                    listener.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<BaseModel<JsonElement>> call, Throwable t) {
                // A call cancelled before its response arrives also ends here, because Retrofit
                // reports cancellation through onFailure. Listeners of calls stopped by
                // cancelAllPresignRequest therefore receive a failure.
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Cancels each stored presign call whose isCanceled is false, then clears the list. Returns at
     * once when the list is null or empty. Completed calls in the list are passed to cancel as
     * well.
     */
    public void cancelAllPresignRequest() {
        if (mPresignUrlCalls == null || mPresignUrlCalls.isEmpty()) {
            return;
        }

        for (Call<BaseModel<JsonElement>> call : mPresignUrlCalls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }

        // Clearing after the loop rather than removing inside it avoids a
        // ConcurrentModificationException from the for-each. It also drops every handle, whether
        // cancelled or completed.
        mPresignUrlCalls.clear();
    }

    /**
     * The service method is named getJustDanceNextCourseInfo; only this wrapper uses the shorter
     * JD form.
     */
    public void getJDNextCourseInfo(Map<String, String> params, RequestListener<BaseModel<YSJDNextDanceInfo>> listener) {
        mBizHttpService.getJustDanceNextCourseInfo(params).enqueue(callback(listener));
    }

    public void updateUserDanceLike(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.updateUserDanceLike(params).enqueue(callback(listener));
    }

    public void updateUserDanceCollect(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.updateUserDanceCollect(params).enqueue(callback(listener));
    }

    /**
     * Room steps createRoom, joinRoom, changeDanceCourse, userPostReady, startGame, kickOutPlayer
     * and exitGame, plus getRoomStatus, all return YSLNRoomCommonResponse. The room state after
     * each step therefore arrives in one model type.
     */
    public void createRoom(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.createRoom(params).enqueue(callback(listener));
    }

    /**
     * Own callback rather than callback(listener). A null body becomes a BaseHttpException
     * failure, and a non-null body goes straight to the listener. No Call handle is stored, so
     * status requests cannot be cancelled through this class.
     */
    public void getRoomStatus(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.getRoomStatus(params).enqueue(new Callback<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(Call<BaseModel<YSLNRoomCommonResponse>> call, Response<BaseModel<YSLNRoomCommonResponse>> response) {
                if (response.body() == null) {
                    onFailure(call, new BaseHttpException(response.toString()));
                } else {
                    listener.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<BaseModel<YSLNRoomCommonResponse>> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });

    }

    public void joinRoom(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.joinRoom(params).enqueue(callback(listener));
    }

    /**
     * exitRoom returns untyped JsonElement data, unlike exitGame, which returns the room response
     * type.
     */
    public void exitRoom(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        mBizHttpService.exitRoom(params).enqueue(callback(listener));
    }

    public void changeDanceCourse(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.changeDanceCourse(params).enqueue(callback(listener));
    }

    public void userPostReady(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.userPostReady(params).enqueue(callback(listener));
    }

    public void startGame(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.startGame(params).enqueue(callback(listener));
    }

    /**
     * Keeps at most one dance report in flight. For example, if report A is still pending when
     * report B is sent, this cancels A, clears the list and tracks only B. A's listener then
     * receives onFailure from Retrofit's cancellation, so callers should not treat that failure as
     * a lost report.
     */
    public void reportLNDanceInfo(Map<String, String> params, RequestListener<BaseModel<YSLNPlayerStatusModel>> listener) {
        // Only the latest report matters; cancel any still pending
        if (mGameReportCalls != null && !mGameReportCalls.isEmpty()) {
            // Index loop over the list. cancel is called only on calls not already cancelled.
            // Completed calls are still in the list and are passed to cancel too.
            for (int i = 0; i < mGameReportCalls.size(); i++) {
                if (!mGameReportCalls.get(i).isCanceled()) {
                    mGameReportCalls.get(i).cancel();
                }
            }
            // Cleared after cancelling, so the list holds only the call added next.
            mGameReportCalls.clear();
        }

        Call<BaseModel<YSLNPlayerStatusModel>> call = mBizHttpService.reportLNDanceInfo(params);
        // The constructor always creates this list, and nothing in this class sets it back to
        // null, so adding here is safe to do without a check.
        mGameReportCalls.add(call);
        call.enqueue(new Callback<BaseModel<YSLNPlayerStatusModel>>() {
            @Override
            public void onResponse(Call<BaseModel<YSLNPlayerStatusModel>> call, Response<BaseModel<YSLNPlayerStatusModel>> response) {
                // Same null-body rule as presignUrl: it is turned into a BaseHttpException and
                // routed through the local onFailure.
                if (response.body() == null) {
                    onFailure(call, new BaseHttpException(response.toString()));
                } else {
                    listener.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<BaseModel<YSLNPlayerStatusModel>> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(t);
                }
            }
        });
    }

    /**
     * Fetched separately from the in-game reports above. No cancellation bookkeeping applies here.
     */
    public void getLNDanceReport(Map<String, String> params, RequestListener<BaseModel<YSLNCourseReportModel>> listener) {
        mBizHttpService.getLNDanceReport(params).enqueue(callback(listener));
    }

    public void kickOutPlayer(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.kickOutPlayer(params).enqueue(callback(listener));
    }

    /**
     * Player messages return untyped JsonElement data. The caller reads any fields it needs.
     */
    public void sendPlayerMessage(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        mBizHttpService.sendPlayerMessage(params).enqueue(callback(listener));
    }

    /**
     * The battle course list uses YSLNCourseListModel, separate from the solo dance list types.
     */
    public void getPkCourseList(Map<String, String> params, RequestListener<BaseModel<YSLNCourseListModel>> listener) {
        mBizHttpService.getPkCourseList(params).enqueue(callback(listener));
    }

    public void exitGame(Map<String, String> params, RequestListener<BaseModel<YSLNRoomCommonResponse>> listener) {
        mBizHttpService.exitGame(params).enqueue(callback(listener));
    }

    /**
     * Child comments return CommentRespModel, while the top-level lists below return
     * CommentListModel.
     */
    public void getCommentChildren(Map<String, String> params, RequestListener<BaseModel<CommentRespModel>> listener) {
        mBizHttpService.getCommentChildren(params).enqueue(callback(listener));
    }

    /**
     * Dances and dance menus have separate list and send endpoints but share CommentListModel and
     * CommentModel. Like and delete are shared by both.
     */
    public void getDanceCommentList(Map<String, String> params, RequestListener<BaseModel<CommentListModel>> listener) {
        mBizHttpService.getDanceCommentList(params).enqueue(callback(listener));
    }

    public void getDanceMenuCommentList(Map<String, String> params, RequestListener<BaseModel<CommentListModel>> listener) {
        mBizHttpService.getDanceMenuCommentList(params).enqueue(callback(listener));
    }

    public void updateCommentLike(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        mBizHttpService.updateCommentLike(params).enqueue(callback(listener));
    }

    public void danceSendComment(Map<String, String> params, RequestListener<BaseModel<CommentModel>> listener) {
        mBizHttpService.danceSendComment(params).enqueue(callback(listener));
    }

    public void danceMenuSendComment(Map<String, String> params, RequestListener<BaseModel<CommentModel>> listener) {
        mBizHttpService.danceMenuSendComment(params).enqueue(callback(listener));
    }

    public void deleteComment(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        mBizHttpService.deleteComment(params).enqueue(callback(listener));
    }

    /**
     * getUserPersonalPage, getUserDanceCollect, getUserDanceRecent, getUserDanceMenuSelfBuilt and
     * getUserDanceMenuCollect all return UserPersonalModel, so one model covers each personal-page
     * tab.
     */
    public void getUserPersonalPage(Map<String, String> params, RequestListener<BaseModel<UserPersonalModel>> listener) {
        mBizHttpService.getUserPersonalPage(params).enqueue(callback(listener));
    }

    public void getUserDanceCollect(Map<String, String> params, RequestListener<BaseModel<UserPersonalModel>> listener) {
        mBizHttpService.getUserDanceCollect(params).enqueue(callback(listener));
    }

    /**
     * Raw BaseModel with no bound data type, as with sendCode.
     */
    public void uploadPushClientId(Map<String, String> params, RequestListener<BaseModel> listener) {
        mBizHttpService.uploadPushClientId(params).enqueue(callback(listener));
    }

    /**
     * pushStatus returns a LoginModel, so the response carries a full user object.
     */
    public void pushStatus(Map<String, String> params, RequestListener<BaseModel<LoginModel>> listener) {
        mBizHttpService.pushStatus(params).enqueue(callback(listener));
    }

    public void getDanceMenuLabel(Map<String, String> params, RequestListener<BaseModel<JsonElement>> listener) {
        mBizHttpService.getDanceMenuLabel(params).enqueue(callback(listener));
    }

    public void updateUserDanceMenuCollect(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.updateUserDanceMenuCollect(params).enqueue(callback(listener));
    }

    /**
     * Membership info is fetched fresh on each call. This class keeps no copy.
     */
    public void getUserMemberInfo(Map<String, String> params, RequestListener<BaseModel<VipInfoModel>> listener) {
        mBizHttpService.getUserMemberInfo(params).enqueue(callback(listener));
    }

    public void postLeaveMessage(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.postLeaveMessage(params).enqueue(callback(listener));
    }

    /**
     * Search runs in two steps: hot words come first, then getSearchResult returns
     * YSJDSearchResultListModel for the chosen query.
     */
    public void getSearchHotword(Map<String, String> params, RequestListener<BaseModel<SearchHotwordListModel>> listener) {
        mBizHttpService.getSearchHotword(params).enqueue(callback(listener));
    }

    public void getSearchResult(Map<String, String> params, RequestListener<BaseModel<YSJDSearchResultListModel>> listener) {
        mBizHttpService.getSearchResult(params).enqueue(callback(listener));
    }

    public void getUserDancePreference(Map<String, String> params, RequestListener<BaseModel<UserDancePreferenceInfoModel>> listener) {
        mBizHttpService.getUserDancePreference(params).enqueue(callback(listener));
    }

    /**
     * Saving preferences returns a UserPreferenceRecommendDanceList, the same type as
     * getRecommendDance. Saving and later fetching recommendations therefore feed one model.
     */
    public void modifyUserDancePreference(Map<String, String> params, RequestListener<BaseModel<UserPreferenceRecommendDanceList>> listener) {
        mBizHttpService.modifyUserDancePreference(params).enqueue(callback(listener));
    }

    public void getUserDanceRecent(Map<String, String> params, RequestListener<BaseModel<UserPersonalModel>> listener) {
        mBizHttpService.getUserDanceRecent(params).enqueue(callback(listener));
    }

    public void getUserDanceMenuSelfBuilt(Map<String, String> params, RequestListener<BaseModel<UserPersonalModel>> listener) {
        mBizHttpService.getUserDanceMenuSelfBuilt(params).enqueue(callback(listener));
    }

    public void getUserDanceMenuCollect(Map<String, String> params, RequestListener<BaseModel<UserPersonalModel>> listener) {
        mBizHttpService.getUserDanceMenuCollect(params).enqueue(callback(listener));
    }

    public void getRecommendDance(Map<String, String> params, RequestListener<BaseModel<UserPreferenceRecommendDanceList>> listener) {
        mBizHttpService.getRecommendDance(params).enqueue(callback(listener));
    }

    /**
     * The schedule customization calls below return separate types: ScheduleCustomizeModel here,
     * QuestionnaireModel, String data and SlimPlanCoachListModel.
     */
    public void scheduleCustomize(Map<String, String> params, RequestListener<BaseModel<ScheduleCustomizeModel>> listener){
        mBizHttpService.scheduleCustomize(params).enqueue(callback(listener));
    }

    public void getScheduleQuestionnaire(Map<String, String> params, RequestListener<BaseModel<QuestionnaireModel>> listener) {
        mBizHttpService.getScheduleQuestionnaire(params).enqueue(callback(listener));
    }

    /**
     * The data here is typed as String, so callers convert it themselves if they need a number.
     */
    public void getScheduleCustomizeCount(Map<String, String> params, RequestListener<BaseModel<String>> listener) {
        mBizHttpService.getScheduleCustomizeCount(params).enqueue(callback(listener));
    }

    /**
     * The coach list for customized schedules uses SlimPlanCoachListModel and goes through the
     * shared callback like most wrappers.
     */
    public void getScheduleCustomizeCoachList(Map<String, String> params, RequestListener<BaseModel<SlimPlanCoachListModel>> listener) {
        mBizHttpService.getScheduleCustomizeCoachList(params).enqueue(callback(listener));
    }
}
