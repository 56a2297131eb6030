/*
 * Hosts a BridgeWebView that loads one page URL, adds the app's common query fields to it, and
 * turns named JavaScript bridge calls into native actions: opening screens, sharing, enrolling in
 * a schedule, saving images and launching URL schemes. initView applies the settings and clients,
 * registers every handler through showContent, and only then loads the page, so handlers exist
 * before any script runs. Page load results pass from CustomWebViewClient to the listener adapter
 * and enable messageRefresh. The adapter must be set before the first page finishes. After
 * onDestroy the view reference is null, and the public methods become no-ops.
 */
package com.rennorel.android.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.coach.ShareWxDialog;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNHomeActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDUserCreateMenuDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.PayActivity;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.SavePicUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.share.ShareManager;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment wrapper around a JS-bridge web page; the host talks to it through loadUrl, goBack,
 * messageRefresh, postPayStatus and the two listener setters.
 */
public class BaseWebViewFragment extends BaseFragment {

    private static final String TAG = BaseWebViewFragment.class.getSimpleName();
    // Dance home pages: no progress bar, only loaded when logged in
    private static final String NEW_DANCE_URL = "https://h5.app.example/web/app/new/dance";
    /**
     * Both dance constants are compared to mUrl by exact string equality, so a URL with an extra
     * query or trailing slash is treated as an ordinary page: it shows the progress bar and loads
     * without a login check.
     */
    private static final String NEW_DANCE_URL_STAGING = "http://staging.app.example/web/app/new/dance";
    /**
     * Base URL without the common fields; buildRealUrl derives the full URL on every loadUrl call
     * and never stores it back here, so repeated loads do not stack parameters.
     */
    private String mUrl;
    private BridgeWebView bridgeWebView;
    private ProgressBar progressBar;
    private WebSettings mWebSettings;
    private LoadingHelper loadingHelper;
    /**
     * Read from shared preferences in initView with an empty default, then sent as the session_id
     * query value.
     */
    private String sessionId = "";
    /**
     * Stays 0 when the single-argument constructor is used; enroll stops early only for -1, and
     * the enrollSchedule handler may overwrite this value.
     */
    private int mScheduleId;
    private String mScheduleName = "";
    /**
     * Set only by a state-2 enroll response; a state-1 response puts whatever value is here,
     * possibly still empty, into the success event.
     */
    private String mCoachName = "";
    private long mStartDate;
    /**
     * Keeps at most one reloadWeb call in flight; only the page's reply clears it, so a page that
     * never answers blocks every later refresh.
     */
    private boolean mIsMsgRefreshing = false;
    /**
     * False until the first onPageFinished and never reset afterwards, so refreshes are refused
     * only while the first page is still loading.
     */
    private boolean isCanMessageRefresh;
    /**
     * Used without a null check in onPageFinished, showError and showNormal, so the host must set
     * it before the first page finishes loading.
     */
    private WebViewListenerAdapter mWebViewListenerAdapter;
    /**
     * Optional; buyProduct messages are dropped when it is null.
     */
    private BuyProductListener buyProductListener;

    public BaseWebViewFragment(String url) {
        super();
        mUrl = url;
        LogHelper.i(TAG, "BaseWebViewFragment mUrl:" + mUrl);
    }

    /**
     * Gives enroll a default schedule id that the page can replace through the enrollSchedule
     * handler.
     */
    public BaseWebViewFragment(String url, int scheduleId) {
        super();
        mUrl = url;
        mScheduleId = scheduleId;
        LogHelper.i(TAG, "BaseWebViewFragment mUrl:" + mUrl + "  mScheduleId:" + mScheduleId);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_base_webview;
    }

    /**
     * Order matters: the settings, clients and all bridge handlers are in place before loadUrl, so
     * the page's first bridge calls find their handlers. A dance page opened while logged out is
     * set up but left blank.
     */
    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        LogHelper.i(TAG, "initView");
        loadingHelper = new LoadingHelper();
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_webview);
        sessionId = SPManager.getInstance().getString(getActivity(), "app_session_id", "");
        bridgeWebView = (BridgeWebView) rootView.findViewById(R.id.webview);
        bridgeWebView.setDefaultHandler(new DefaultHandler());
        // Stops parent containers from taking the gesture so the page can scroll inside them;
        // returning false still lets the WebView handle the event itself.
        bridgeWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                bridgeWebView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The bridge client needs the same view instance, so bridge messages are handled while
        // page errors are tracked per load.
        bridgeWebView.setWebViewClient(new CustomWebViewClient(bridgeWebView));
        mWebSettings = bridgeWebView.getSettings();
        // The bridge and the page scripts need JavaScript; DOM storage below serves the page's web
        // storage.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSupportZoom(true);

        mWebSettings.setDomStorageEnabled(true);
        // Closes the host activity; the data is ignored and the callback is never answered.
        bridgeWebView.registerHandler("finishPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        bridgeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogHelper.i(TAG, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (!NEW_DANCE_URL.equals(mUrl) && !NEW_DANCE_URL_STAGING.equals(mUrl)) {
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Registers the remaining bridge handlers; it must run before loadUrl for the reason given
        // on initView.
        showContent();
        if (NEW_DANCE_URL.equals(mUrl) || (NEW_DANCE_URL_STAGING.equals(mUrl))) {
            if (LoginController.isLogin()) {
                loadUrl();
            } else {
                // Leaves the WebView empty; the host can call loadUrl once the user has logged in.
                return;
            }
        } else {
            loadUrl();
        }
    }


    private String buildRealUrl(String url) {
        if (url == null) {
            return null;
        }
        boolean hasParams = false;
        // Decides whether the first appended field opens the query with "?" or extends an existing
        // one with "&".
        if (url.contains("?")) {
            hasParams = true;
        }
        StringBuffer urlBuffer = new StringBuffer(url);
        Map<String, String> commonFields = BizCommonFieldMap.buildCommonFieldMap();
        for (String key : commonFields.keySet()) {
            String value = commonFields.get(key);
            if (hasParams) {
                urlBuffer.append("&");
            } else {
                hasParams = true;
                urlBuffer.append("?");
            }
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(value);
        }
        // These three fields are always joined with "&" and come after the common fields.
        urlBuffer.append("&").append("phone_type").append("=").append("4")
                .append("&").append("uuid").append("=").append(LoginController.getUUID())
                .append("&").append("session_id").append("=").append(sessionId);
        String urlStr = urlBuffer.toString();
        // "%" is replaced first so the %2B and %20 added in the next steps are not escaped again;
        // "a b+c" becomes "a%20b%2Bc". Any percent sequence already in the URL, such as %3D,
        // becomes %253D.
        if (urlStr.contains("%")) {
            urlStr = urlStr.replace("%", "%25");
        }
        if (urlStr.contains("+")) {
            urlStr = urlStr.replace("+", "%2B");
        }
        if (urlStr.contains(" ")) {
            urlStr = urlStr.replace(" ", "%20");
        }
        return urlStr;
    }

    /**
     * Registers the page-facing handlers. Most decode the JSON data argument into a holder class
     * with GsonManager and do nothing when the result is null. The debounce checks keep a quick
     * double tap from opening the same screen twice.
     */
    public void showContent() {
        bridgeWebView.registerHandler("dancerDetail", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogHelper.i(TAG, "danceDeatilInfo.courseId");
                BaseWebViewHandler.DanceDeatilInfo danceDeatilInfo = GsonManager.fromJson(data,
                        BaseWebViewHandler.DanceDeatilInfo.class);
                if (danceDeatilInfo != null) {
                    // Global debounce; the handlers below use the keyed variant, with either the
                    // WebView id or the menu id as the key.
                    if (DisplayUtils.isFastDoubleClick()) {
                        return;
                    }
                    LogHelper.i(TAG, "danceDeatilInfo.courseId" + danceDeatilInfo.courseId);
                    // 处理 js调用Java的业务逻辑
                    YSJDCourseDetailActivity.start(getContext(), danceDeatilInfo.courseId, 2);
                } else {
                    if (AppManager.isDebug()) {
                        ToastManager.show(getActivity(), "DanceDeatilInfo 为空");
                    }
                }
            }
        });

        // Opens the given webUrl in a new BizWebViewActivity; the callback is never answered.
        bridgeWebView.registerHandler("newWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }
                // 处理 js调用Java的业务逻辑
                BaseWebViewHandler.NewWebInfo newWebInfo = GsonManager.fromJson(data,
                        BaseWebViewHandler.NewWebInfo.class);
                if (newWebInfo != null && getActivity() != null) {
                    BizWebViewActivity.start(getActivity(), newWebInfo.webUrl);
                }
            }
        });
        bridgeWebView.registerHandler("xjJoinPage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The data argument is ignored, and the course service is always entered with an
                // empty string.
                if (DisplayUtils.isFastDoubleClickNew(bridgeWebView.getId())) {
                    return;
                }
                // 处理 js调用Java的业务逻辑
                YSXJCourseService.getInstance().enterCourseFromAPP("");

            }
        });
        // Opens the online battle home with -1 as its argument; no data is read.
        bridgeWebView.registerHandler("friendsOnlinePK", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (DisplayUtils.isFastDoubleClickNew(bridgeWebView.getId())) {
                    return;
                }
                // 处理 js调用Java的业务逻辑
                if (getActivity() != null) {
                    YSLNHomeActivity.start(getActivity(), -1);
                }

            }
        });

        bridgeWebView.registerHandler("danceMenu", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BaseWebViewHandler.DanceMenu danceMenu = GsonManager.fromJson(data,
                        BaseWebViewHandler.DanceMenu.class);
                if (danceMenu != null) {
                    // Debounces on the menu's own id instead of the WebView id, then opens that
                    // menu's detail screen.
                    if (DisplayUtils.isFastDoubleClickNew(danceMenu.danceMenuId)) {
                        return;
                    }
                    // 处理 js调用Java的业务逻辑
                    YSJDCourseMenuDetailActivity.start(getContext(), danceMenu.danceMenuId);
                } else {
                    if (AppManager.isDebug()) {
                        ToastManager.show(getActivity(), "DanceDeatilInfo 为空");
                    }
                }
            }
        });

        // Shows the create-menu dialog through the child fragment manager, so it belongs to this
        // fragment and not to the activity.
        bridgeWebView.registerHandler("createNewDanceTable", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (DisplayUtils.isFastDoubleClickNew(bridgeWebView.getId())) {
                    return;
                }
                // 处理 js调用Java的业务逻辑
                YSJDUserCreateMenuDialog dialog = new YSJDUserCreateMenuDialog();
                if (!dialog.isAdded()) {
                    dialog.show(getChildFragmentManager(), YSJDUserCreateMenuDialog.class.getSimpleName());
                }

            }
        });

        // Replies with the raw token string instead of the status JSON that callBack builds.
        bridgeWebView.registerHandler("getToken", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // 处理 js调用Java的业务逻辑
                function.onCallBack(LoginController.getToken());

            }
        });

        // Shares through the application context, and so works without an attached activity; the
        // callback is never answered.
        bridgeWebView.registerHandler("shareWXMini", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                AliLogManager.loge(TAG, "shareWXMini data " + data);
                final BaseWebViewHandler.ShareGraphicInfo info = GsonManager.fromJson(data,
                        BaseWebViewHandler.ShareGraphicInfo.class);
                if (info != null) {
                    ShareManager.shareWXMini(BizApplication.getInstance(), info.shareImage
                            , info.shareTitle, info.linkURL);
                }
            }
        });

        // The share dialog is shown even when parsing fails; in that case both buttons do nothing.
        // Each button shares the same fields to its own platform.
        bridgeWebView.registerHandler("shareGraphicContent", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogHelper.i(ShareManager.class.getSimpleName(), "shareGraphicContent data : " + data);
                final BaseWebViewHandler.ShareGraphicInfo info = GsonManager.fromJson(data,
                        BaseWebViewHandler.ShareGraphicInfo.class);
                ShareWxDialog dialog = new ShareWxDialog();
                dialog.setOnChooseListener(new ShareWxDialog.onChooseListener() {
                    @Override
                    public void onWeChatClick() {
                        if (info != null) {
                            ShareManager.shareUrl(info.shareImage, info.shareSubTitle
                                    , info.shareTitle, info.linkURL, ShareManager.PLATFORM_WECHAT);
                        }
                    }

                    @Override
                    public void onWeChatMomentsClick() {
                        if (info != null) {
                            ShareManager.shareUrl(info.shareImage, info.shareSubTitle
                                    , info.shareTitle, info.linkURL, ShareManager.PLATFORM_WECHATMOMENTS);
                        }
                    }
                });
                if (!dialog.isAdded()) {
                    dialog.show(getChildFragmentManager(), ShareWxDialog.class.getSimpleName());
                }

            }
        });
        // The page's scheduleId, when present, replaces the constructor value for this and every
        // later enroll; a non-numeric string makes parseInt throw NumberFormatException. Enroll
        // then runs with whichever id is current.
        bridgeWebView.registerHandler("enrollSchedule", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                BaseWebViewHandler.EnrollSchedule info = GsonManager.fromJson(data,
                        BaseWebViewHandler.EnrollSchedule.class);
                if (info != null && !TextUtils.isEmpty(info.scheduleId)) {
                    mScheduleId = Integer.parseInt(info.scheduleId);
                }
                enroll();
            }
        });
        // Forwards both image sources; saveImage chooses between them and replies to the callback.
        bridgeWebView.registerHandler("saveImage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                BaseWebViewHandler.ImageInfo info = GsonManager.fromJson(data,
                        BaseWebViewHandler.ImageInfo.class);
                if (info != null) {
                    saveImage(info.imgUrl, info.imgData, function);
                }
            }
        });
        // An empty or missing scheme is ignored without any reply; otherwise jumpApp always
        // answers.
        bridgeWebView.registerHandler("openUrlScheme", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BaseWebViewHandler.UrlSchemeInfo urlSchemeInfo = GsonManager.fromJson(data, BaseWebViewHandler.UrlSchemeInfo.class);
                if (urlSchemeInfo != null && !TextUtils.isEmpty(urlSchemeInfo.urlScheme)) {
                    jumpApp(urlSchemeInfo.urlScheme, function);
                }
            }
        });

        // Leaves parsing and routing of the pattern to BizSchemaHelper and needs an attached
        // activity.
        bridgeWebView.registerHandler("openUrlPattern", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BizSchemaHelper.UrlPatternSchemeInfo schemeInfo = GsonManager.fromJson(data, BizSchemaHelper.UrlPatternSchemeInfo.class);
                if (schemeInfo != null && getActivity() != null) {
                    BizSchemaHelper.handleSchemaInfo(getActivity(), schemeInfo);
                }
            }
        });

        // Passes the raw JSON string on unparsed, so the listener owns its format.
        bridgeWebView.registerHandler("buyProduct", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                AliLogManager.loge(TAG, "buyProduct data " + data);
                if (buyProductListener != null) {
                    buyProductListener.onMessage(data);
                }
            }
        });

    }

    /**
     * Requests storage and camera permission, then saves the image. Base64 data takes precedence
     * over imgUrl. The reply is status 1 with an empty message on success, or 0 with a message on
     * failure. When both sources are empty, no reply is sent.
     */
    private void saveImage(final String imgUrl, final String imgBase64Data, final CallBackFunction function) {
        Acp.getInstance(getActivity()).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                if (!TextUtils.isEmpty(imgBase64Data)) {
                    int saveBase64ImageSuccess = 0;
                    Bitmap bitmap = SavePicUtils.base64ToBitmap(imgBase64Data);
                    if (bitmap != null) {
                        saveBase64ImageSuccess = SavePicUtils.saveImageToGallery(getActivity(), bitmap);
                    }
                    // saveImageToGallery returns an int, and any positive value counts as success;
                    // a bitmap that fails to decode keeps the value 0 and reports failure.
                    callBack(function, saveBase64ImageSuccess > 0 ? 1 : 0, saveBase64ImageSuccess > 0 ? "" : "保存失败");
                } else if (!TextUtils.isEmpty(imgUrl)) {
                    // Runs asynchronously; the page receives its reply later, from onSuccess or
                    // onFailed.
                    SavePicUtils.saveH5Image(getActivity(), imgUrl, new SavePicUtils.OnImageSaveListener() {

                        @Override
                        public void onSuccess() {
                            callBack(function, 1, "");
                        }

                        @Override
                        public void onFailed() {
                            callBack(function, 0, "保存失败");
                        }
                    });
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                // A denial of either permission is reported as status 0 without any save attempt.
                callBack(function, 0, "未获取权限");
            }
        });
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the scheme;
     * that case answers status 0, and every other outcome answers status 1.
     */
    private void jumpApp(String schema, CallBackFunction function) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
            startActivity(intent);
            callBack(function, 1, "");
        } catch (ActivityNotFoundException e) {
            callBack(function, 0, "打开失败");
        }
    }

    /**
     * Serialized with Gson to build bridge replies such as {"status":1,"errorMessage":""}; the
     * field names are the JSON keys the page reads.
     */
    private class ResponseStatus {
        public int status;
        public String errorMessage;
    }

    /**
     * Enrolls in mScheduleId. State 2 opens payment with the order details. State 1 records the
     * order, posts a success event, opens MainActivity and closes the host. Any other state, or an
     * invalid response, shows the server hint as a toast.
     */
    private void enroll() {
        // -1 marks "no schedule", and the method then skips the request and the loading dialog.
        if (mScheduleId == -1) {
            return;
        }
        loadingHelper.show(getChildFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", String.valueOf(mScheduleId));
        BizRequest.getInstance().scheduleEnroll(params,
                new RequestListener<BaseModel<EnrollModel>>() {

                    @Override
                    public void onResponse(BaseModel<EnrollModel> model) {
                        // Dismissed first so every exit below, including an invalid response,
                        // hides the loading dialog.
                        loadingHelper.dismiss();
                        if (ObjectHelper.isIllegal(model)) {
                            return;
                        }
                        String alertTip = model.getHint();
                        // The response and its data must both be valid before state is read;
                        // otherwise only the hint is shown.
                        if (!model.isIllegal() && !ObjectHelper.isIllegal(model.data)) {
                            // state 2: payment required, state 1: already enrolled
                            if (model.data.state == 2) {
                                ScheduleModel course = model.data.schedule;
                                if (ObjectHelper.isIllegal(course)) {
                                    return;
                                }
                                mScheduleName = course.scheduleName;
                                mCoachName = course.teacher.teacherName;
                                mStartDate = course.startDate;
                                String orderId = model.data.orderId;
                                HashMap<String, String> dataMap = new HashMap<>();
                                dataMap.put("orderId", orderId);
                                dataMap.put("scheduleName", mScheduleName);
                                dataMap.put("coachName", mCoachName);
                                dataMap.put("startDate", String.valueOf(mStartDate));
                                // The total is divided by 100 as a float, so 1990 is passed on as
                                // "19.9".
                                dataMap.put("totalFee", String.valueOf(model.data.totalFee / 100f));
                                // The alert tip goes to PayActivity only when the server sent a
                                // non-empty hint.
                                if (!TextUtils.isEmpty(alertTip)) {
                                    dataMap.put("alert_tip", alertTip);
                                }
                                PayActivity.start(getActivity(), dataMap, course, model.data.needPhone);
                            } else if (model.data.state == 1) {
                                String orderId = model.data.orderId;
                                if (!TextUtils.isEmpty(orderId)) {
                                    // The order id must be numeric, since Long.parseLong throws on
                                    // any other text; an empty id skips saving.
                                    SPManager.getInstance().putLong(getActivity(),
                                            "lastestOrderId", Long.parseLong(orderId));
                                }
                                EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
                                event.coachName = mCoachName;
                                event.alertTip = alertTip;
                                event.enrollPopupModel = model.data.enrollPopup;
                                // The event is posted before MainActivity starts and the host
                                // finishes, so existing subscribers receive it during the switch.
                                EventBusManager.post(event);
                                MainActivity.start(getActivity(), MainActivity.class);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                ToastManager.show(getActivity(), alertTip);
                            }
                        } else {
                            ToastManager.show(getActivity(), alertTip);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        loadingHelper.dismiss();
                    }
                });
    }

    /**
     * Silently does nothing when the page passed no callback.
     */
    private void callBack(CallBackFunction function, int status, String errorMessage) {
        if (function != null) {
            ResponseStatus responseStatus = new ResponseStatus();
            responseStatus.status = status;
            responseStatus.errorMessage = errorMessage;
            function.onCallBack(GsonManager.toJson(responseStatus));
        }
    }

    /**
     * Asks the page to reload itself through its reloadWeb handler. The call is skipped after
     * destroy, while one is still pending, or before the first page has finished. A null object is
     * sent as an empty string.
     */
    public void messageRefresh(final JSONObject jsonObject) {
        LogHelper.i(TAG, "messageRefresh bridgeWebView ：" + (bridgeWebView == null)
                + " mIsMsgRefreshing  : " + mIsMsgRefreshing + " isCanMessageRefresh : " + isCanMessageRefresh);
        if (bridgeWebView == null || mIsMsgRefreshing || !isCanMessageRefresh) {
            return;
        }
        mIsMsgRefreshing = true;
        LogHelper.i(TAG, "messageRefresh");
        bridgeWebView.callHandler("reloadWeb", jsonObject == null ? "" : jsonObject.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                mIsMsgRefreshing = false;
                LogHelper.i(TAG, "messageRefresh onCallBack");
            }
        });
    }

    /**
     * Sends the purchase result to the page's purchaseResult handler without waiting for the page
     * to finish loading; the reply is only logged. A null object is sent as an empty string.
     */
    public void postPayStatus(final JSONObject jsonObject) {
        if (bridgeWebView != null) {
            bridgeWebView.callHandler("purchaseResult", jsonObject == null ? "" : jsonObject.toString(), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    AliLogManager.loge(TAG, "postPayStatus onCallBack data " + data);
                }
            });

        }
    }

    /**
     * Delegates to WebView history; it does not finish the activity when there is no history.
     */
    public void goBack() {
        if (bridgeWebView != null) {
            bridgeWebView.goBack();
        }
    }

    /**
     * Returns an empty string once the view is destroyed, otherwise whatever URL the WebView
     * reports.
     */
    public String getUrl() {
        if (bridgeWebView == null) {
            return "";
        }
        return bridgeWebView.getUrl();
    }

    /**
     * Public so the host can load later, for example after login for the dance pages; it does
     * nothing after destroy or when the base URL is empty.
     */
    public void loadUrl() {
        if (bridgeWebView == null || TextUtils.isEmpty(mUrl)) {
            return;
        }
        String url = buildRealUrl(mUrl);
        bridgeWebView.loadUrl(url);
    }

    /**
     * Extends the bridge client and calls super in the page callbacks, so bridge message handling
     * continues while load errors are tracked.
     */
    private class CustomWebViewClient extends BridgeWebViewClient {

        /**
         * Reset in onPageStarted, so an error only affects the load in which it happened.
         */
        private boolean isReceiveError = false;

        public CustomWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            isReceiveError = false;
            LogHelper.i(TAG, "onPageStarted url : " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AliLogManager.loge(TAG, "onPageFinished url : " + url + " isReceiveError : " + isReceiveError);
            // The adapter is notified, refreshes are enabled, and then exactly one of the error or
            // normal states is applied for every finished load.
            mWebViewListenerAdapter.onPageFinishedListener();
            isCanMessageRefresh = true;
            if (isReceiveError) {
                showError();
            } else {
                showNormal();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Delegates to the bridge client's default handling and only adds a log line.
            super.onReceivedSslError(view, handler, error);
            LogHelper.i(TAG, "onReceivedSslError error : " + error.toString());
        }

        /**
         * Newer WebView versions call this overload; it forwards to the older one so both paths
         * share one error check.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogHelper.i(TAG, "onReceivedError");
            onReceivedError(view, error.getErrorCode(),
                    error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AliLogManager.loge(TAG, "onReceivedError errorCode : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            // Only host lookup, timeout and proxy authentication failures switch to the error
            // state; any other error still ends in showNormal.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                    || errorCode == WebViewClient.ERROR_TIMEOUT
                    || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
                AliLogManager.loge(TAG, "isReceiveError = true");
                isReceiveError = true;
            }
        }
    }

    /**
     * Hides the WebView so the host's error view, shown through the adapter, is not covered;
     * showNormal below restores it.
     */
    private void showError() {
        mWebViewListenerAdapter.showErrorListener();
        if (bridgeWebView.getVisibility() == View.VISIBLE) {
            bridgeWebView.setVisibility(View.GONE);
        }
    }

    private void showNormal() {
        mWebViewListenerAdapter.showNormalListener();
        if (bridgeWebView.getVisibility() == View.GONE) {
            bridgeWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The WebView is cleared and removed from its parent before destroy, and nulling the reference
     * turns the public methods into no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bridgeWebView != null) {
            bridgeWebView.clearCache(true);
            bridgeWebView.clearHistory();
            ((ViewGroup) bridgeWebView.getParent()).removeView(bridgeWebView);
            bridgeWebView.destroy();
            bridgeWebView = null;
        }
    }

    /**
     * Must be called before the first page finishes loading, as noted on the field.
     */
    public void setWebViewListenrAdapter(WebViewListenerAdapter webViewListenerAdapter) {
        mWebViewListenerAdapter = webViewListenerAdapter;
    }


    /**
     * Can be set or replaced at any time; each buyProduct message is sent to the listener
     * registered at that moment.
     */
    public void setBuyProductListener(BuyProductListener buyProductListener) {
        this.buyProductListener = buyProductListener;
    }

    /**
     * Receives the page's raw buyProduct JSON string unchanged.
     */
    public interface BuyProductListener {
        void onMessage(String data);
    }

    /**
     * Declares the same three callback names that the fragment invokes on its adapter: one for
     * page finished, and one for each of the error and normal states.
     */
    public interface WebViewListener {

        void onPageFinishedListener();

        void showErrorListener();

        void showNormalListener();
    }
}
