package com.rennorel.android.biz.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.view.TextRoundProgressDialog;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.robust.Robust;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Map;

/**
 * The jobs of the start, each from the launcher in the host: the first start of a new user through the first-run
 * screens, the main screen, and a later start while signed in. The SIM's number (Aliyun auth stand-in) of the
 * default machine is that of the seeded user 10001; the first start uses a number without an account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginJobsTest {

    private static final String NEW_PHONE = "13900001234";

    private Host host;
    /** The server the host started for an earlier test of this JVM (null before the first); it keeps its log. */
    private static Backend sBackend;
    private int mServedFrom;

    @After
    public void tearDown() {
        System.clearProperty(PhoneNumberAuthHelper.PROPERTY_PHONE);
        if (host != null) {
            host.stop();
        }
    }

    private void start() throws Exception {
        mServedFrom = sBackend == null ? 0 : sBackend.log.size();
        host = new Host(null);
        host.start(null);
        sBackend = host.backend;
        host.waitFor(1500);
    }

    private void step(String line) throws Exception {
        host.step(line);
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    /** The requests the backend served in this test, one a line (path and fields). */
    private String served() {
        synchronized (host.backend.log) {
            return String.join("\n", host.backend.log.subList(mServedFrom, host.backend.log.size()));
        }
    }

    private JsonObject userByPhone(String phone) {
        for (Map.Entry<String, JsonElement> e : host.backend.table("users").entrySet()) {
            JsonObject user = e.getValue().getAsJsonObject();
            if (phone.equals(user.get("phoneNum").getAsString())) {
                return user;
            }
        }
        return null;
    }

    /** Sign in as a new user -> profile -> dance styles -> level -> recommended dances -> main screen alone. */
    @Test
    public void firstStart() throws Exception {
        System.setProperty(PhoneNumberAuthHelper.PROPERTY_PHONE, NEW_PHONE);
        start();
        assertTrue(served().contains("user/oneClickLogin"));
        assertEquals("LoginUserInfoEditActivity", top());
        step("back");
        assertEquals("LoginUserInfoEditActivity", top());

        step("tap rb_male");
        step("type et_age 30");
        step("tap ll_user_name");
        host.type("et_edit_name", "");
        step("tap tv_body_data_complete");
        host.waitFor(500);
        host.settle();
        assertTrue(host.output().contains("昵称不可以为空"));
        assertEquals("LoginUserInfoEditActivity", top());
        host.type("et_edit_name", "小舞");
        step("tap tv_body_data_complete");
        host.waitFor(1500);
        assertEquals("UserDancePreferenceActivity", top());
        JsonObject user = userByPhone(NEW_PHONE);
        assertEquals("小舞", user.get("userPlaintextName").getAsString());
        assertEquals(30, user.get("age").getAsInt());
        assertEquals(1, user.get("gender").getAsInt());

        step("back");
        assertEquals("UserDancePreferenceActivity", top());
        step("tap 女团");
        step("tap 街舞");
        host.waitFor(1000);
        step("tap tv_user_dance_preference_complete");
        assertEquals("UserDanceLevelActivity", top());
        host.waitFor(1000); // the levels come from the server
        step("tap 零基础，第一次跳舞");
        host.waitFor(1000);
        step("tap rl_user_dance_level_complete");
        host.waitFor(3500);
        assertEquals("PreferenceDanceDetailActivity", top());
        assertEquals("2,3", user.get("dancePreferenceInfo").getAsString());
        host.find("元气女团舞");
        host.find("燃脂街舞");
        host.find("舞动畅享卡（月卡）");
        step("back");
        assertEquals("PreferenceDanceDetailActivity", top());

        step("tap tv_preference_dance_enter");
        host.waitFor(1500);
        assertEquals("MainActivity", top());
        assertEquals(user.get("token").getAsString(), LoginController.getToken());
        step("back"); // the sign-in pages are closed: back leaves the app
        assertNull(host.top());
    }

    /** The main screen: three tabs, user info on resume, event-driven tabs, loading dialog; an illegal token logs out. */
    @Test
    public void mainScreen() throws Exception {
        start();
        assertEquals("MainActivity", top());
        assertTrue(served().contains("user/getInfo"));
        host.find("舞力全开");
        host.find("减肥计划");
        host.find("我的");
        ViewPager pager = (ViewPager) host.find("vp_main");
        assertEquals(3, pager.getAdapter().getCount());

        EventBusManager.post(new EventBusEvents.JumpToUserCenterEvent());
        host.settle();
        assertEquals(2, pager.getCurrentItem());
        EventBusManager.post(new EventBusEvents.ToDanceHomePage());
        host.settle();
        assertEquals(0, pager.getCurrentItem());

        EventBusEvents.LoadingEvent loading = new EventBusEvents.LoadingEvent();
        loading.isLoading = true;
        EventBusManager.post(loading);
        host.settle();
        assertNotNull(dialog());
        loading = new EventBusEvents.LoadingEvent();
        loading.isLoading = false;
        EventBusManager.post(loading);
        host.settle();
        assertNull(dialog());

        // the coach strategy turns on while the main screen stands: the tabs built from the cached AB data are built
        // again from the fresh data when a sign-in is announced, now with four pages
        host.backend.table("robust").getAsJsonObject("android_slim_plan").addProperty("strategy", 3);
        host.waitFor(1000);
        EventBusManager.post(new EventBusEvents.LoginSuccessEvent());
        host.waitFor(500);
        assertEquals(4, pager.getAdapter().getCount());
        host.find("私教课");
        // the AB cache skips a write within a second of the last one: the next sign-in's data comes later than that
        host.waitFor(1000);

        // the server refuses the token (a sign-in on another phone): the next user info read logs out, the start
        // signs in again and the main screen has four tabs
        step("expire");
        int before = host.output().length();
        int served = host.backend.log.size();
        step("tap 我的");
        host.waitFor(2000);
        assertTrue(host.output().substring(before).contains("[host] start com.rennorel.android.biz.login.LauncherActivity"));
        assertTrue(String.join("\n", host.backend.log.subList(served, host.backend.log.size())).contains("user/oneClickLogin"));
        assertEquals("MainActivity", top());
        pager = (ViewPager) host.find("vp_main");
        assertEquals(4, pager.getAdapter().getCount());
        host.find("私教课");
        host.find("计划");
    }

    private Fragment dialog() {
        Fragment f = ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(TextRoundProgressDialog.class.getSimpleName());
        return f != null && f.isAdded() ? f : null;
    }

    /** A later start while signed in goes straight to the main screen, with the third-party SDKs started. */
    @Test
    public void laterStart() throws Exception {
        Host.signedIn();
        start();
        assertEquals("MainActivity", top());
        assertFalse(served().contains("user/oneClickLogin"));
        assertTrue(served().contains("user/getInfo {") && served().contains("token=tok-10001-demo"));
        for (int i = 0; i < 50 && !BizApplication.isThirdPartySDKInitComplete(); i++) {
            host.waitFor(100);
        }
        assertTrue(BizApplication.isThirdPartySDKInitComplete());
        assertFalse(Robust.getInstance().isContextIllegal());
    }
}
