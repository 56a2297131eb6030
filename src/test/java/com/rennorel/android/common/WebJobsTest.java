package com.rennorel.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;
import com.hyphenate.chat.ChatClient;
import com.igexin.sdk.PushManager;
import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.HuanxinManager;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.huanxin.Preferences;
import com.rennorel.android.biz.login.UpdateAppDialog;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.WebEndpoints;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The jobs of web pages and their bridge, deep links, push, customer-service chat, app update and the debug
 * tools, each from the app's start in the host (signed in as the seeded user 10001 of
 * stubs/backend/data/users.json; schedules of stubs/backend/data/plan.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebJobsTest {

    private Host host;
    private int mMark;

    /** A failing job prints what the run showed. */
    @Rule
    public final TestWatcher mPrintOnFailure = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            System.out.println(host.output());
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host(null);
        // the remote config advises an optional update from the start (stand-in server, WebEndpoints)
        System.setProperty("stub.updateAdvice", "optional");
        try {
            host.start(null);
        } finally {
            System.clearProperty("stub.updateAdvice");
        }
        host.waitUntil(() -> host.topName().endsWith(".MainActivity"), 10000); // the sign-in's requests take real time
        host.waitFor(2000);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void step(String line) throws Exception {
        host.step(line);
        host.waitFor(600); // past the pages' double-tap guard
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    /** What the run printed since the last call. */
    private String fresh() {
        String all = host.output();
        String out = all.substring(mMark);
        mMark = all.length();
        return out;
    }

    private JsonObject user() {
        return host.backend.table("users").getAsJsonObject("10001");
    }

    private String page() {
        return host.backend.baseUrl() + "h5/app/help";
    }

    private BaseWebViewFragment webFragment() {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseWebViewFragment) {
                return (BaseWebViewFragment) f;
            }
        }
        throw new AssertionError("no web page fragment on " + top());
    }

    private BridgeWebView web() {
        return (BridgeWebView) webFragment().getView().findViewById(R.id.webview);
    }

    /** The page finishes loading (the web view's part), with or without a network error. */
    private void pageLoads(boolean netError) {
        BridgeWebView web = web();
        WebViewClient client = shadowOf((WebView) web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        if (netError) {
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
        }
        client.onPageFinished(web, web.getUrl());
        host.settle();
    }

    private void openPage(String url) throws Exception {
        BizWebViewActivity.start(host.top(), url, "帮助");
        host.settle();
        host.waitFor(600);
        assertEquals("BizWebViewActivity", top());
    }

    /**
     * One app start for all jobs: the app keeps its server address for the life of the process (BizRequest is
     * built once), so the jobs run one after another in the same run, each back on the main screen at its end.
     */
    @Test
    public void jobs() throws Exception {
        assertEquals("MainActivity", top());
        appUpdate();
        backToMain();
        pushRouting();
        backToMain();
        webPageAndBridge();
        backToMain();
        enrollSchedule();
        backToMain();
        deepLinks();
        backToMain();
        customerServiceChat();
        backToMain();
        debugTools();
    }

    private void backToMain() throws Exception {
        for (int i = 0; i < 6 && !"MainActivity".equals(top()); i++) {
            // a web page swallows the back key (BaseWebViewActivity): it is closed by its page
            step("BizWebViewActivity".equals(top()) ? "js finishPage {}" : "back");
        }
        assertEquals("MainActivity", top());
    }

    /** The page loads with the common fields, retries after a net failure, and its bridge handlers run. */
    private void webPageAndBridge() throws Exception {
        openPage(page());
        String url = web().getUrl();
        assertTrue(url, url.startsWith(page() + "?"));
        assertTrue(url, url.contains("token=" + LoginController.getToken()) && url.contains("phone_type=4")
                && url.contains("uuid=8f14e45f-ceea-4675-a89a-1e6f0a9d0001") && url.contains("session_id="));

        pageLoads(true);
        assertEquals(View.VISIBLE, host.find("tv_click_retry").getVisibility());
        assertEquals(View.GONE, web().getVisibility());
        step("tap tv_click_retry");
        pageLoads(false);
        assertEquals(View.VISIBLE, web().getVisibility());
        assertFalse(host.find("rl_webview").getVisibility() != View.VISIBLE);

        fresh();
        step("js getToken {}");
        assertTrue(fresh().contains("[js] getToken answers " + LoginController.getToken()));

        // native -> page: the page is told to reload on resume, and of a purchase
        webFragment().postPayStatus(new JSONObject().put("status", 0));
        host.settle();
        assertTrue(fresh().contains("[js] page gets purchaseResult {\"status\":0}"));

        step("js newWeb {\"webUrl\":\"" + host.backend.baseUrl() + "h5/app/news\"}");
        assertEquals("BizWebViewActivity", top());
        assertTrue(web().getUrl().startsWith(host.backend.baseUrl() + "h5/app/news?"));
        pageLoads(false);
        step("back"); // swallowed by the page
        assertTrue(web().getUrl().contains("h5/app/news"));
        step("js finishPage {}");
        String out = fresh();
        assertTrue(out, out.contains("[host] finish com.rennorel.android.common.BizWebViewActivity"));
        assertTrue(out, out.contains("[js] page gets reloadWeb")); // the page below is refreshed on resume

        step("js dancerDetail {\"courseId\":2001}");
        assertEquals("YSJDCourseDetailActivity", top());
        assertEquals(2001, host.top().getIntent().getIntExtra("courseId", 0));
        step("back");

        step("js danceMenu {\"danceMenuId\":3101}");
        assertEquals("YSJDCourseMenuDetailActivity", top());
        step("back");

        step("js saveImage {\"imgData\":\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==\"}");
        assertTrue(fresh().contains("[js] saveImage answers {\"status\":1,\"errorMessage\":\"\"}"));

        step("js shareGraphicContent {\"shareTitle\":\"一起跳\",\"linkURL\":\"https://h5.example.org/a\"}");
        step("tap tv_share_wx_moments");
        host.waitUntil(() -> host.output().contains("[wechat] share to moments: web page https://h5.example.org/a, title \"一起跳\""), 3000);

        step("js openUrlScheme {\"urlScheme\":\"nosuchapp://x\"}"); // no app on this phone takes it
        assertTrue(fresh().contains("[js] openUrlScheme answers {\"status\":0,\"errorMessage\":\"打开失败\"}"));
        assertEquals("BizWebViewActivity", top());

        step("js finishPage {}");
        assertFalse("BizWebViewActivity".equals(top()));
    }

    /** Enrolling a paid schedule opens the payment page; a free one counts as enrolled. */
    private void enrollSchedule() throws Exception {
        openPage(page());
        step("js enrollSchedule {\"scheduleId\":\"201\"}");
        host.waitFor(1000);
        assertEquals("PayActivity", top());
        assertTrue(String.join("\n", host.backend.log).contains("schedule/enroll"));
        step("back");

        openPage(page());
        step("js enrollSchedule {\"scheduleId\":\"200\"}");
        host.waitFor(1000);
        assertEquals("MainActivity", top());
        Application app = host.application();
        assertTrue(app.getSharedPreferences("RennoRel", Activity.MODE_PRIVATE).getLong("lastestOrderId", 0) > 0);
    }

    /** Each yunshi:// host of the page's openUrlPattern, an unknown host, and a LinkedME link. */
    private void deepLinks() throws Exception {
        openPage(page());
        step("js openUrlPattern {\"url\":\"yunshi://danceDetail?courseId=2002\"}");
        assertEquals("YSJDCourseDetailActivity", top());
        assertEquals(2002, host.top().getIntent().getIntExtra("courseId", 0));
        step("back");
        step("js openUrlPattern {\"url\":\"yunshi://danceMenuDetail?danceMenuId=3102\"}");
        assertEquals("YSJDCourseMenuDetailActivity", top());
        step("back");
        step("js openUrlPattern {\"url\":\"yunshi://danceVipDetail\"}");
        assertEquals("YSJDPayActivity", top());
        step("back");
        step("js openUrlPattern {\"url\":\"yunshi://web?url=" + android.net.Uri.encode(host.backend.baseUrl() + "h5/app/vip")
                + "\"}");
        assertEquals("BizWebViewActivity", top());
        assertTrue(web().getUrl().startsWith(host.backend.baseUrl() + "h5/app/vip?"));
        step("js finishPage {}");
        step("js openUrlPattern {\"url\":\"yunshi://danceLN\"}");
        assertEquals("YSLNHomeActivity", top());
        step("back");
        Activity before = host.top();
        step("js openUrlPattern {\"url\":\"yunshi://somethingElse?id=1\"}");
        assertEquals(before, host.top());
        // these two are events for the main screen's tabs: the page stays
        step("js openUrlPattern {\"url\":\"yunshi://mine?target=danceMenu\"}");
        step("js openUrlPattern {\"url\":\"yunshi://fitnessPlan\"}");
        assertEquals(before, host.top());

        // a LinkedME link lands in MiddleActivity: channel and params saved, the TV battle address posted
        fresh();
        step("link https://lkme.example/AbCd?channel=tv_ad&tv_channel=6003&coachPlusId=2&source=xj&ip=127.0.0.1&port=9527");
        String out = fresh();
        assertTrue(out, out.contains("[host] start com.rennorel.android.thirdparty.deeplink.MiddleActivity"));
        assertTrue(out, out.contains("[host] finish com.rennorel.android.thirdparty.deeplink.MiddleActivity"));
        assertEquals("海信", BizCache.getInstance().getTvChannel());
        String saved = host.application().getSharedPreferences("RennoRel", Activity.MODE_PRIVATE).getString("deeplink_model", "");
        assertTrue(saved, saved.contains("\"channel\":\"tv_ad\"") && saved.contains("\"coachPlusId\":\"2\""));
        // the TV battle address reached the dance home page, which offers to join the TV room; the link's coach is bound
        step("js finishPage {}");
        host.find("tv_alert_into_room_confirm");
        host.waitFor(500);
        assertEquals(2, host.backend.table("planUsers").getAsJsonObject("10001").get("vipCoachId").getAsInt());
        step("back");
    }

    /** The client id is uploaded; a push routes by pushTriggerType only while no course runs. */
    private void pushRouting() throws Exception {
        String clientId = PushManager.getInstance().getClientid(host.application());
        assertNotNull(clientId);
        assertEquals(clientId, user().get("pushClientId").getAsString());

        step("push {\"pushTriggerType\":\"5\",\"webUrl\":\"" + page() + "\"}");
        assertEquals("BizWebViewActivity", top());
        assertTrue(web().getUrl().startsWith(page()));
        step("js finishPage {}");
        step("push {\"pushTriggerType\":\"1\"}");
        assertEquals("UserMessageCenterActivity", top());
        assertEquals(2, host.top().getIntent().getIntExtra("tab", -1));
        step("back");

        BizCache.getInstance().setMainProcessRunning(true); // a course is running
        try {
            step("push {\"pushTriggerType\":\"3\"}");
            assertEquals("MainActivity", top());
        } finally {
            BizCache.getInstance().setMainProcessRunning(false);
        }
    }

    /** Chat with the user's info, agent messages, sending, unread count, logout. */
    private void customerServiceChat() throws Exception {
        HuanxinManager manager = HuanxinManager.getInstance();
        final int[] told = {-1};
        manager.registerMessageListener(unread -> told[0] = unread);
        manager.skip2Chat(host.top(), "13800000001", "舞动小白", null, "10001");
        host.settle();
        assertEquals("LoginActivity", top());
        assertEquals("舞动小白", ((TextView) host.find("tv_huanxin_user")).getText().toString());
        assertEquals("已连接客服", ((TextView) host.find("tv_huanxin_status")).getText().toString());
        assertTrue(ChatClient.getInstance().isLoggedInBefore());

        String agent = Preferences.getInstance().getCustomerAccount();
        ChatClient.getInstance().chatManager().receiveMessage(agent, "客服小美", null, "您好，有什么可以帮您？");
        host.settle();
        host.find("您好，有什么可以帮您？");
        host.find("客服小美");
        assertEquals(0, manager.getUnreadMsgCount()); // read while the chat is open

        step("type et_huanxin_input 会员怎么退款？");
        step("tap tv_huanxin_send");
        host.find("会员怎么退款？");
        assertEquals("", ((TextView) host.find("et_huanxin_input")).getText().toString());

        step("tap tv_huanxin_close");
        ChatClient.getInstance().chatManager().receiveMessage(agent, "客服小美", null, "已为您查询");
        host.settle();
        assertEquals(1, manager.getUnreadMsgCount());
        assertEquals(1, told[0]);

        manager.unregisterMessageListener();
        manager.logout();
        assertFalse(ChatClient.getInstance().isLoggedInBefore());
        assertEquals(0, manager.getUnreadMsgCount());
    }

    /**
     * The dance home page shows the remote config's update advice at the start: dialog -> storage
     * permission -> APK from OSS with notification progress -> install intent; a forced update cannot be put off.
     */
    private void appUpdate() throws Exception {
        host.find("发现新版本 2.1.0");
        assertEquals(View.VISIBLE, host.find("tv_update_dialog_cancel").getVisibility());
        fresh();
        step("tap tv_update_dialog_confirm");
        host.waitFor(3000);
        String out = fresh();
        assertTrue(out, out.contains("[toast] 更新包后台下载中，下载完成后自动更新"));
        assertTrue(String.join("\n", host.backend.log).contains("GET /" + WebEndpoints.APP_BUCKET + "/" + WebEndpoints.APK_KEY));
        assertTrue(out, out.contains("act=android.intent.action.VIEW") && out.contains("typ=application/vnd.android.package-archive"));
        NotificationManager nm = (NotificationManager) host.application().getSystemService(Activity.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(123));
        File[] saved = host.application().getExternalFilesDir("update_app").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("app_udapte_") && saved[0].length() > 60 * 1024);

        // forced: the same advice, not to be put off; the back key does not close it
        UpdateAppInfo forced = new com.google.gson.Gson().fromJson(WebEndpoints.offerUpdate(host.backend, true), UpdateAppInfo.class);
        new BizAppUpdater.Builder()
                .setUpdateAppInfo(forced)
                .setFragmentManager(((FragmentActivity) host.top()).getSupportFragmentManager())
                .build(host.top())
                .checkHasNewVersion();
        host.settle();
        View dialog = host.find("tv_update_dialog_confirm").getRootView();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_update_dialog_cancel).getVisibility());
        step("back");
        host.find("tv_update_dialog_confirm");
        step("tap tv_update_dialog_confirm");
        host.waitFor(1000);
        assertTrue(fresh().contains("typ=application/vnd.android.package-archive")); // the package is in: install
        host.find("tv_update_dialog_confirm"); // and the dialog stays
        WebEndpoints.withdrawUpdate(host.backend);
        // (the installer would replace the app now; this run goes on without the dialog)
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateAppDialog) {
                ((UpdateAppDialog) f).dismissAllowingStateLoss();
            }
        }
        host.settle();
    }

    /** Float ball -> debug tools: edit and save, restart dialog on a host change, jump to a course by route. */
    private void debugTools() throws Exception {
        step("tap DEBUG"); // the main screen asked for the overlay on its return, and the user allowed it
        assertEquals("DebugToolsActivityV2", top());

        step("type et_debug_justdance_course_id 2003");
        step("type et_debug_upper_angle 30");
        step("tap sw_debug_course_dance_unlock");
        step("tap tv_debug_save");
        assertTrue(fresh().contains("[toast] 保存成功"));
        assertFalse("DebugToolsActivityV2".equals(top()));
        Application app = host.application();
        assertEquals("2003", DebugToolsManager.getJustDanceCourseId(app));
        assertEquals("30", DebugToolsManager.getUpperAngle(app));
        assertTrue(DebugToolsManager.isDanceUnlock(app));

        step("tap DEBUG");
        step("type et_debug_token other-token");
        step("tap tv_debug_save");
        host.find("点击确定自动重启应用"); // confirming it would end the process (System.exit): not tapped here
        assertEquals("other-token", DebugToolsManager.getDebugToken(app));
        step("back"); // the dialog goes, settings stay saved
        step("back");

        // the course id jumps by its ARouter route (needs android.support.v4.app.ActivityCompat, which ARouter calls)
        step("tap DEBUG");
        step("tap iv_jump_dance");
        assertEquals("YSJDCourseDetailActivity", top());
        assertEquals(2003, host.top().getIntent().getIntExtra("courseId", 0));

    }
}
