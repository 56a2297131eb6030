/*
 * Links other modules to the offline dance-battle course. It turns an ip:port address into
 * WebSocket and HTTP base addresses and hands them to the process controller and the request
 * singleton. It then asks the server for the room state to decide which page to show. Page changes
 * go through YSXJProcessController.enterPage, and the page and frame methods do nothing until
 * enterCourseWithUrl has created that controller, or after exitCourse has dropped it. Network
 * results arrive in RequestListener callbacks, which either switch pages or post sticky events
 * carrying an error status or exception text.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.course.justdance.battle.offline.controller.YSXJProcessController;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJRoomStatusModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.http.YSXJRequest;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJCourseStateInfo;
import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.RequestListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * 课程服务统筹类，负责跟外界的模块通信
 */
public class YSXJCourseService implements IYSXJCourseService {
    public static final String TAG = "YSXJCourseService";
    private static final String DEF_PLAYER_COLOR = "#f63269";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile YSXJCourseService instance;
    /**
     * Created lazily on the first course entry and set to null by exitCourse; its null state is
     * what turns the forwarding methods into no-ops.
     */
    private YSXJProcessController mProcessController;
    /**
     * Raw ip:port string as given on entry; the WebSocket and HTTP addresses below are built from
     * it and cleared together in exitAndClean.
     */
    private String curBaseUrl;
    private String mWSUrl;
    private String mHttpBaseurl;
    private String mPlayerColor;

    public static YSXJCourseService getInstance() {
        if (instance == null) {
            synchronized (YSXJCourseService.class) {
                if (instance == null) {
                    instance = new YSXJCourseService();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the shared server state once, when the singleton is first built; exitAndClean clears
     * it again on every exit.
     */
    private YSXJCourseService() {
        YSXJServerStateManager.getInstance().reset();
    }

    /**
     * URL格式为ip:port(203.0.113.1:80)，用于拼接接口和ws连接地址
     */
    @Override
    public void enterCourseFromAPP(String url) {
        LogHelper.i(TAG, "enterCourseFromAPP");
        enterCourseWithUrl(url, true);
    }

    @Override
    public void enterCourseFromLink(String url) {
        LogHelper.i(TAG, "enterCourseFromOther");
        enterCourseWithUrl(url, false);
    }

    /**
     * The controller is created before saveBaseUrl runs, so setWebSocketUrl reaches it on the
     * first entry; processDidLoad runs only when a new controller is made. An empty url resets the
     * UI and shows the guide page without any network call. A non-empty url leads to a room-status
     * request.
     */
    private void enterCourseWithUrl(String url, boolean isEnterFromAPP) {
        BizCache.getInstance().setMainProcessRunning(true);
        if (mProcessController == null) {
            mProcessController = new YSXJProcessController();
            mProcessController.processDidLoad();
        }
        LogHelper.i(TAG, "enterCourseWithUrl");
        if (TextUtils.isEmpty(url)) {
            resetSceneController();
            enterGuidePage();
        } else if (saveBaseUrl(url)) {
            getRoomStatus(isEnterFromAPP);
        }
    }

    /**
     * Leaves everything unchanged if the controller or its UI container does not exist yet.
     */
    public void resetSceneController(){
        if (mProcessController != null && mProcessController.mCourseUIContainer != null) {
            mProcessController.mCourseUIContainer.reset();
        }
    }

    @Override
    public void exitCourse() {
        // Runs the cleanup only if a course is active, so a second call does nothing. The player
        // colour is not cleared here.
        if (mProcessController != null) {
            mProcessController.processWillUnload();
            mProcessController = null;
            exitAndClean();
            BizCache.getInstance().setMainProcessRunning(false);
        }
    }

    @Override
    public void enterPuttingPhone() {
        if (mProcessController != null) {
            // Page numbers follow the other helpers: 2 is the page enterRoom shows and 0 is the
            // guide page.
            mProcessController.enterPage(3);
        }
    }

    @Override
    public void exitPuttingPhone() {
        if (mProcessController != null) {
            mProcessController.enterPage(2);
        }
    }

    @Override
    public void enterRoom() {
        if (mProcessController != null) {
            mProcessController.enterPage(2);
        }
    }

    @Override
    public void exitRoom() {

    }

    @Override
    public void puttingPatternAdjustingCompleted() {
        // Sends the ready request without the cancel flag; on success postReady moves to page 4,
        // the same page enterDancePage shows.
        postReady(false);
    }

    @Override
    public void didUpdateImage(ProxyFrame frame, int playerNum) {
        if (mProcessController != null){
            mProcessController.didUpdateImage(frame, playerNum);
        }
    }

    @Override
    public void pausePlay(AppCompatActivity activity, MoreDialog.MoreListener listener) {
        if (mProcessController != null) {
            mProcessController.showMoreScene(activity, listener);
        }
    }

    @Override
    public void resumePlay() {
        if (mProcessController != null) {
            mProcessController.hideMoreScene();
        }
    }

    public void enterGuidePage() {
        if (mProcessController != null) {
            mProcessController.enterPage(0);
        }
    }

    public void enterScanPage() {
        if (mProcessController != null) {
            mProcessController.enterPage(1);
        }
    }

    public void enterDancePage() {
        if (mProcessController != null) {
            mProcessController.enterPage(4);
        }
    }

    public void enterReportPage() {
        if (mProcessController != null) {
            mProcessController.enterPage(5);
        }
    }

    public void exitDancePage() {
        if (mProcessController != null) {
            mProcessController.enterPage(0);
        }
    }

    /**
     * Sends the ready request with cancelReady=1; on success postReady goes back to page 2, the
     * room page.
     */
    public void cancelReady() {
        postReady(true);
    }

    private boolean saveBaseUrl(String url) {
        curBaseUrl = url;
        mWSUrl = buildWSUrl(curBaseUrl);
        mHttpBaseurl = buildHttpBaseUrl(curBaseUrl);
        LogHelper.i("WRTAG","saveBaseUrl curBaseUrl : " + curBaseUrl);
        if (!TextUtils.isEmpty(mWSUrl) && !TextUtils.isEmpty(mHttpBaseurl)) {
            if (mProcessController != null) {
                mProcessController.setWebSocketUrl(mWSUrl);
            }
            YSXJRequest.getInstance().init(mHttpBaseurl);
            return true;
        }
        return false;
    }

    // 进入课程时查询房间状态，房间等待中(1)则进入房间
    private void getRoomStatus(final boolean isEnterFromAPP) {
        // Sends an empty parameter map. Error handling depends on the entry path: entry from
        // inside the app stays on the current page, while entry from a link falls back to the
        // guide page. Either way, an error status event is posted.
        YSXJRequest.getInstance().getRoomStatus(new HashMap<String, String>(), new RequestListener<YSXJWSBaseModel<YSXJRoomStatusModel>>() {
            @Override
            public void onResponse(YSXJWSBaseModel<YSXJRoomStatusModel> response) {
                if (ObjectHelper.isIllegal(response) || ObjectHelper.isIllegal(response.data)) {
                    //非APP内进入时回到引导页
                    if (!isEnterFromAPP) {
                        enterGuidePage();
                    }
                    // Status 1000 is posted both for a missing response body and for a failed
                    // request, so subscribers see both cases the same way.
                    sendErrorInfo(1000);

                    if (AppManager.isDebug()) {
                        // The full response is serialised into the exception event only in debug
                        // builds.
                        sendHttpException("onResponse " + (response == null ? " model = null " : GsonManager.toJson(response)));
                    }

                } else {
                    YSXJRoomStatusModel model = response.data;
                    LogHelper.i("WRTAG", "getRoomStatus onResponse danceStatus : " + model.roomStatus);
                    if (model.roomStatus == 1) {
                        enterRoom();
                    } else {
                        if (!isEnterFromAPP) {
                            enterGuidePage();
                        }
                        // Any room status other than 1 is passed on unchanged as the error status.
                        sendErrorInfo(model.roomStatus);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i("WRTAG", "onFailure t : " + t.toString());
                //非APP内进入时回到引导页
                if (!isEnterFromAPP) {
                    enterGuidePage();
                }
                sendErrorInfo(1000);

                if (AppManager.isDebug()) {
                    sendHttpException(t.toString());
                }
            }
        });
    }

    /**
     * 从准备到跳舞的接口
     *
     * @param exitPrepare 是否退出准备
     */
    private void postReady(final boolean exitPrepare) {
        LogHelper.i("WRTAG", "postReady");
        Map<String, String> param = new HashMap<>();
        if (exitPrepare) {
            param.put("cancelReady", String.valueOf(1));
        }

        // A failed request posts only the exception text, in every build, and leaves the current
        // page as it is.
        YSXJRequest.getInstance().postReady(param, new RequestListener<YSXJWSBaseModel>() {
            @Override
            public void onResponse(YSXJWSBaseModel response) {
                LogHelper.i("WRTAG", "postReady onResponse");
                if (mProcessController != null) {
                    if (exitPrepare) {
                        mProcessController.enterPage(2);
                    } else {
                        mProcessController.enterPage(4);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                sendHttpException(t.toString());
            }
        });
    }

    /**
     * Wraps the status in a YSXJCourseStateInfo and posts it as a sticky event.
     */
    private void sendErrorInfo(int errorStatus) {
        EventBusEvents.YSXJCourseStateInfoEvent event = new EventBusEvents.YSXJCourseStateInfoEvent();
        YSXJCourseStateInfo info = new YSXJCourseStateInfo(errorStatus);
        event.info = info;
        EventBusManager.postSticky(event);
    }

    private void sendHttpException(String exception) {
        EventBusEvents.YSXJHttpException event = new EventBusEvents.YSXJHttpException();
        event.errorStr = exception;
        EventBusManager.postSticky(event);
    }

    private void exitAndClean() {
        curBaseUrl = null;
        mWSUrl = null;
        mHttpBaseurl = null;
        YSXJServerStateManager.getInstance().reset();
    }

    public void setPlayerColor(String color) {
        mPlayerColor = color;
    }

    public String getPlayerColor() {
        return mPlayerColor;
    }

    private String buildWSUrl(String baseUrl) {
        // The login token is read each time an address is built, so rebuilding after a new login
        // picks up the current token.
        return !TextUtils.isEmpty(baseUrl) ? String.format("ws://%s/push?token=%s", baseUrl, LoginController.getToken()) : null;
    }

    private String buildHttpBaseUrl(String baseUrl) {
        return !TextUtils.isEmpty(baseUrl) ? String.format("http://%s/", baseUrl) : null;
    }

    public String analyzeQRCodeUrlOld(String linkUrl) {
        String url = null;
        if (!TextUtils.isEmpty(linkUrl) && linkUrl.contains("ip=") && linkUrl.contains("&port=")) {
            try {
                String ip = linkUrl.substring(linkUrl.indexOf("ip=") + "ip=".length(), linkUrl.indexOf("&port="));
                String port = linkUrl.substring(linkUrl.indexOf("&port=") + "&port=".length());
                if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
                    url = ip + ":" + port;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public String analyzeQRCodeUrl(String linkUrl) {
        String url = null;
        if (!TextUtils.isEmpty(linkUrl) && linkUrl.contains("ip=") && linkUrl.contains("&port=")) {
            try {
                Uri uri = Uri.parse(linkUrl);
                if (uri != null) {
                    String ip = uri.getQueryParameter("ip");
                    String port = uri.getQueryParameter("port");
                    if (isLocalNetworkAddress(ip) && !TextUtils.isEmpty(port)) {
                        url = ip + ":" + port;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * The login token goes to the TV with every request, so only an IP address on this network
     * (private, link-local or this phone) is taken for it, never a host name.
     */
    public static boolean isLocalNetworkAddress(String ip) {
        // The pattern check comes first, so getByName is only ever given a literal IP address,
        // which it parses without a name lookup.
        if (TextUtils.isEmpty(ip) || !Patterns.IP_ADDRESS.matcher(ip).matches()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            // Site-local covers the IPv4 ranges 10/8, 172.16/12 and 192.168/16. Link-local covers
            // 169.254/16, and loopback covers this phone.
            return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
