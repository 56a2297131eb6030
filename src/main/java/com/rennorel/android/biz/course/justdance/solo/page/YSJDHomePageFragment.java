/*
 * Hosts the dance home web page as a child web-view fragment with a search entry above it, and
 * swaps in a network-failure view when offline or when the page reports an error. Sticky EventBus
 * events drive the rest of the screen. One event stores a room pin code and marks an online-battle
 * join as pending; the join runs on login success or on the next resume while logged in. Another
 * event shows an offline room dialog, and a third queues a tab message that is handed to the web
 * page on resume. On a logged-in resume, a single remote-config fetch decides whether search is
 * visible and starts the app update check.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJIntoRoomDialogFragment;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNHomeActivity;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.BaseWebViewFragment;
import com.rennorel.android.common.BizAppUpdater;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.UpdateAppInfo;
import com.rennorel.android.common.WebViewListenerAdapter;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.robust.Robust;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class YSJDHomePageFragment extends BaseFragment {
    private static final String TAG = YSJDHomePageFragment.class.getSimpleName();

    /**
     * Failure view added into rl_net_refresh and removed again. It is created in onViewCreated,
     * and showFail and removeFail depend on it.
     */
    private NetFailComponent netFailComponent;
    /**
     * Built only after the remote config succeeds; null until then and again after onDestroy.
     */
    private BizAppUpdater mBizAppUpdater;
    private LinearLayout llSearch;
    private BaseWebViewFragment mBaseWebViewFragment;
    /**
     * Pending message for the web page. YSJDMenuAddDance sets it and onResume consumes it.
     */
    private JSONObject jsonObject;
    /**
     * One dialog instance reused across ShowYSXJDialogEvent deliveries.
     */
    private YSXJIntoRoomDialogFragment ysxjIntoRoomFragment;
    private RelativeLayout rlLoading;

    //是否需要监听登录后自动跳转到拼舞房间
    private boolean isNeedJumpLNRoom = false;
    //拼舞房间号
    private String mRoomPinCode;
    /**
     * Limits handleSearchEntrance to one config fetch per fragment instance.
     */
    private boolean mHasHandleSearchEntrance = false;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.white));
        // Retrying from the failure view goes through refreshLoadUrl, which checks the network
        // again first.
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                refreshLoadUrl();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.i(TAG, "onCreate");
        // Registered here and unregistered in onDestroy, which brackets the @Subscribe handlers
        // below.
        EventBusManager.register(this);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        LogHelper.i(TAG, "initView");
        llSearch = view.findViewById(R.id.ll_search);
        rlLoading = view.findViewById(R.id.rl_loading);

        rlLoading.setVisibility(View.VISIBLE);
        // Default page address. A debug setting with a non-empty dance web address replaces it.
        String mUrl = "https://web.dancehome.example/h5/app/new/dance";
        if (DebugToolsManager.isOpenDebug(BizApplication.getInstance())
                && !TextUtils.isEmpty(DebugToolsManager.getDanceWeb(BizApplication.getInstance()))) {
            mUrl = DebugToolsManager.getDanceWeb(BizApplication.getInstance());
        }
        AliLogManager.loge(TAG, "mUrl == " + mUrl);
        mBaseWebViewFragment = new BaseWebViewFragment(mUrl);
        mBaseWebViewFragment.setWebViewListenrAdapter(new WebViewListenerAdapter() {
            @Override
            public void showErrorListener() {
                showFail();
            }

            @Override
            public void showNormalListener() {
                removeFail();
            }

            @Override
            public void onPageFinishedListener() {
                LogHelper.i("dev_user", "onPageFinishedListener");
                // The loading cover made visible above is hidden only here, once the page has
                // finished loading.
                rlLoading.setVisibility(View.GONE);
            }
        });
        PageManager.addFragment(mBaseWebViewFragment, getChildFragmentManager(), R.id.rl_webview);
        llSearch.setOnClickListener(v -> {
            YSJDSearchDanceActivity.start(getActivity(), YSJDSearchDanceActivity.class);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A detached fragment has no activity to check connectivity against.
        if (getActivity() == null) {
            return;
        }

        if (!NetworkManager.isNetworkConnected(getActivity())) {
            showFail();
        } else {
            removeFail();
            LogHelper.i("BaseWebViewFragment", "onResume mBaseWebViewFragment : " + (mBaseWebViewFragment == null) + " jsonObject : " + (jsonObject == null ? "null" : jsonObject.toString()));
            if (mBaseWebViewFragment != null) {
                // Sends the queued message, which may be null, and then clears it, so a tab switch
                // is delivered once.
                mBaseWebViewFragment.messageRefresh(jsonObject);
                jsonObject = null;
            }
            // Handles a join that was requested before login. The pending flag is cleared after
            // the attempt, whether or not the join proceeds.
            if (isNeedJumpLNRoom && LoginController.isLogin()) {
                jumoToLNRoom();
                isNeedJumpLNRoom = false;
            }
            handleSearchEntrance();
        }
    }

    /**
     * Reloads the page only once the network is back; otherwise it shows the failure view again.
     */
    private void refreshLoadUrl() {
        if (getActivity() == null) {
            return;
        }
        if (!NetworkManager.isNetworkConnected(getActivity())) {
            showFail();
        } else {
            removeFail();
            if (mBaseWebViewFragment != null) {
                mBaseWebViewFragment.loadUrl();
            }
        }
    }

    private void showFail() {
        netFailComponent.add(getChildFragmentManager(), R.id.rl_net_refresh);
    }

    private void removeFail() {
        netFailComponent.remove(getChildFragmentManager());
    }

    private void jumoToLNRoom() {
        LogHelper.i(TAG, "jumoToLNRoom isNeedJumpLNRoom : " + isNeedJumpLNRoom + " mRoomPinCode : " + mRoomPinCode);
        // Only a 4-character pin goes through, e.g. "1234". An empty pin (optString returns ""
        // when the key is absent) or "12345" stops here.
        if (TextUtils.isEmpty(mRoomPinCode) || mRoomPinCode.length() != 4 || getActivity() == null) {
            return;
        }
        LogHelper.i(TAG, "joinRoom(mRoomPinCode)");
        joinRoom(mRoomPinCode);
    }

    /**
     * Blocks overlapping join requests. It is cleared on failure responses, on network failure and
     * after entering the battle.
     */
    private boolean isRequestingJoinRoom = false;

    private void joinRoom(String roomPinCodeStr) {
        LogHelper.i(TAG, "joinRoom roomPinCode : " + roomPinCodeStr);
        if (isRequestingJoinRoom) {
            return;
        }
        isRequestingJoinRoom = true;
        Map<String, String> args = BizCommonFieldMap.buildCommonFieldMap();
        args.put("roomPinCode", roomPinCodeStr);
        // Request timestamp in epoch milliseconds.
        args.put("requestTS", String.valueOf(System.currentTimeMillis()));
        BizRequest.getInstance().joinRoom(args, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> response) {
                // No usable response at all, so the retry toast is shown.
                if (ObjectHelper.isIllegal(response)) {
                    isRequestingJoinRoom = false;
                    ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
                    return;
                }

                // A response flagged illegal opens the online home page with the server's hint,
                // passing -1 as its numeric argument.
                if (response.isIllegal()) {
                    isRequestingJoinRoom = false;
                    if (getActivity() != null) {
                        YSLNHomeActivity.start(getActivity(), -1, response.getHint());
                    }
                } else {
                    // Success needs data, a room and the room's user list; any missing part is
                    // treated like a failed join.
                    if (ObjectHelper.isIllegal(response.data) || ObjectHelper.isIllegal(response.data.room)
                            || ObjectHelper.isIllegal(response.data.room.userList)) {
                        isRequestingJoinRoom = false;
                        ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
                        return;
                    }
                    if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                        return;
                    }
                    // Hands the room data and the pin that was used to the battle service.
                    YSLNCourseService.getInstance().enterOnlineBattle(getActivity(), response.data,
                            -1, roomPinCodeStr, 2);
                    isRequestingJoinRoom = false;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                LogHelper.i(TAG, "joinRoom onFailure t : " + t.toString());
                isRequestingJoinRoom = false;
                ToastManager.show(BizApplication.getInstance(), "加入房间失败，请重试！");
            }
        });
    }

    private void showYSXJEnterRoomDialog(String imageUrl) {
        // Created lazily, then reused.
        if (ysxjIntoRoomFragment == null) {
            ysxjIntoRoomFragment = new YSXJIntoRoomDialogFragment();
        }
        // Does nothing while the dialog is already added, so repeated events do not stack dialogs.
        // The URL is updated only when the dialog is shown.
        if (!ysxjIntoRoomFragment.isAdded()) {
            ysxjIntoRoomFragment.setUrl(imageUrl);
            ysxjIntoRoomFragment.show(getChildFragmentManager(), YSXJIntoRoomDialogFragment.class.getSimpleName());
        }
    }

    private void setYSLNWXMiniUrl(String imageUrl) {
        try {
            // The event's url field carries JSON, and only roomPinCode is read from it. A parse
            // error leaves the previous pin in place.
            JSONObject webJson = new JSONObject(imageUrl);
            mRoomPinCode = webJson.optString("roomPinCode");
            LogHelper.i(TAG, "setYSLNWXMiniUrl isNeedJumpLNRoom : " + isNeedJumpLNRoom + " mRoomPinCode : " + mRoomPinCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_home_page;
    }

    @Override
    public void onDestroy() {
        // Destroys the child web fragment directly before unregistering from EventBus.
        if (mBaseWebViewFragment != null) {
            mBaseWebViewFragment.onDestroy();
        }
        EventBusManager.unregister(this);
        // Releases any download the updater started.
        if (mBizAppUpdater != null) {
            mBizAppUpdater.releaseDownload();
            mBizAppUpdater = null;
        }
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.ShowYSLNDialogEvent event) {
        // Removed from the sticky store so that it is not delivered again on a later registration.
        EventBusManager.removeSticky(event);
        isNeedJumpLNRoom = true;
        LogHelper.i(TAG, "ShowYSLNDialogEvent isNeedJumpLNRoom : " + isNeedJumpLNRoom + " event.url : " + event.url);
        setYSLNWXMiniUrl(event.url);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.LoginSuccessEvent event) {
        if (mBaseWebViewFragment != null) {
            // Reloads the page so it reflects the logged-in state, then runs any pending room
            // join.
            mBaseWebViewFragment.loadUrl();
        }
        if (isNeedJumpLNRoom) {
            jumoToLNRoom();
            isNeedJumpLNRoom = false;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.ShowYSXJDialogEvent event) {
        showYSXJEnterRoomDialog(event.url);
        // Cleared after the dialog is handled so that the sticky event is not delivered again.
        EventBusManager.removeSticky(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDMenuAddDance dance) {
        try {
            // Queues {"tabIndex":1} for the web page; onResume delivers it.
            jsonObject = new JSONObject();
            jsonObject.put("tabIndex", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleSearchEntrance() {
        // Runs only when logged in. The flag is set before the async fetch, so later resumes do
        // not retry a failed fetch.
        if (LoginController.isLogin() && !mHasHandleSearchEntrance) {
            mHasHandleSearchEntrance = true;
            Robust.getInstance().getRobustDataImmediate(new Robust.GetRobustDataImmediateCallback() {
                @Override
                public void onSuccess() {
                    // The callback can arrive after the fragment has detached; in that case
                    // nothing is touched.
                    if (getActivity() == null) {
                        return;
                    }
                    if (RobustParser.getInstance().canUseSearch()) {
                        llSearch.setVisibility(View.VISIBLE);
                    } else {
                        llSearch.setVisibility(View.GONE);
                    }
                    UpdateAppInfo updateAppInfo = RobustParser.getInstance().getUpdateAppInfo();
                    // Builds the updater from the config's update info and hosts its UI in this
                    // fragment's child manager, with fixed notification and channel ids.
                    mBizAppUpdater = new BizAppUpdater.Builder()
                            .setUpdateAppInfo(updateAppInfo)
                            .setFragmentManager(getChildFragmentManager())
                            .setNotificationId(123)
                            .setNotificationChannelId("123")
                            .setNotificationChannelName(getResources().getString(R.string.app_name))
                            .setNotificationIcon(R.mipmap.ic_launcher)
                            .build(getActivity());
                    mBizAppUpdater.checkHasNewVersion();
                }

                @Override
                public void onFailure() {
                    if (getActivity() == null) {
                        return;
                    }
                    // Without config, the search entry stays hidden.
                    llSearch.setVisibility(View.GONE);
                }
            });
        }
    }

}
