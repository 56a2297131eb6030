package com.rennorel.android.biz.course.justdance.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.otaliastudios.cameraview.CameraView;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.SPManager;
import com.rennorel.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

/**
 * The Just Dance solo area from the app's start in the host: a dance session (mode, put
 * pattern, portrait or landscape course, scoring of dance 2001's grooves by the app's rule engine from the pose
 * tracks point_right.json, which meets the grooves, and point_left.json, which misses them; result page and its
 * product card) and saving the dance video. Video time runs with the host's clock; the stand-in server keeps each
 * posted course/dance/complete as a report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DanceSessionTest {

    private static final String DANCE = "js dancerDetail {\"courseId\":2001}";
    private static final String TV = "客厅的电视";
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(new PrintStream(mOut, true, "UTF-8"));
        host.start(null);
        // a new app process: the exit and tap debounces keep times of the clock, which starts over with each test
        ReflectionHelpers.setField(YSBSCourseService.getInstance(), "lastExitCourseTime", 0L);
        ((SparseArray<?>) ReflectionHelpers.getStaticField(DisplayUtils.class, "sLastClickTimes")).clear();
        host.waitUntil(() -> host.topName().endsWith(".MainActivity"), 10000); // the sign-in's requests take real time
        host.waitFor(2000);
    }

    @After
    public void tearDown() {
        host.stop();
        CameraView.deliverPoseTrack(null);
        System.clearProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME);
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    private String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    /** A user setting or choice, as the app keeps it. */
    private void saved(String key, Object value) {
        if (value instanceof Boolean) {
            SPManager.getInstance().putBoolean(host.application(), key, (Boolean) value);
        } else {
            SPManager.getInstance().putInt(host.application(), key, (Integer) value);
        }
    }

    private void shown(String what) throws Exception {
        for (long t = 0; ; t += 100) {
            try {
                host.find(what);
                return;
            } catch (IllegalStateException e) {
                if (t > 20000) {
                    throw e;
                }
                host.waitFor(100);
            }
        }
    }

    private void tapWhenShown(String what) throws Exception {
        shown(what);
        host.step("tap " + what);
        host.waitFor(600);
    }

    /**
     * Opens a page and waits for its content (loaded), taps through to the course with the track at the camera;
     * the report the result page posted.
     */
    private JsonObject session(String open, String loaded, String track, String... taps) throws Exception {
        host.step(open);
        shown(loaded);
        host.waitFor(600); // the app takes taps within 500 ms of the last one (the page's opening) as a double tap
        host.frames(new File("stubs/backend/data/tracks/" + track));
        for (String tap : taps) {
            tapWhenShown(tap);
        }
        for (long t = 0; !top().equals("YSJDCourseResultActivity"); t += 100) {
            assertTrue("no result page, at " + top(), t < 40000);
            host.waitFor(100);
        }
        host.waitFor(1500);
        JsonObject report = null;
        for (Map.Entry<String, JsonElement> e : host.backend.table("danceReports").entrySet()) {
            report = e.getValue().getAsJsonObject();
        }
        return report;
    }

    private static int count(JsonObject report, String key) {
        return report.getAsJsonObject("danceCompleteInfo").get(key).getAsInt();
    }

    /**
     * Phone mode, portrait course; a pose meeting the grooves scores perfects, a dancer combo and WLQK;
     * the report's product card (user without the dance privilege) opens the pay sheet, whose order stays unpaid.
     */
    @Test
    public void portraitSessionScoresGroovesIntoReport() throws Exception {
        JsonObject report = session(DANCE, "热身律动", "point_right.json", "ll_course_menu_start", "iv_choose_phone",
                "ll_course_menu_start", "tv_put_pattern_skip");
        assertEquals(4, count(report, "perfectCount"));
        assertEquals(1, count(report, "goodCount")); // the third groove asks the right forearm down
        assertEquals(1, count(report, "dancerCount"));
        assertEquals(14, count(report, "comboCount"));
        assertTrue(report.getAsJsonObject("danceCompleteInfo").get("dancingQueen").getAsBoolean());
        assertEquals(456.25, report.get("courseScore").getAsDouble(), 0.01);
        assertEquals("4", text("tv_dance_course_perfect"));
        tapWhenShown("rl_course_report_product_card"); // the card's pay sheet, WeChat never pays
        tapWhenShown("tv_pay");
        host.waitFor(2000);
        assertTrue(String.join("\n", host.backend.log).matches("(?s).*subscribe/wxPay .*subscribe/wxOrderQuery .*"));
        JsonObject orders = host.backend.table("orders");
        assertEquals(1, orders.size());
        assertFalse(orders.entrySet().iterator().next().getValue().getAsJsonObject().get("paid").getAsBoolean());
        assertTrue(host.output().contains("[wechat] pay: partner standin-partner, prepay id prepay-"
                + orders.keySet().iterator().next() + ", sign standin; the user cancels"));
        tapWhenShown("iv_share");
        host.waitFor(1000); // the picture is drawn 500 ms after the options show
        host.step("tap iv_share_wechat");
        assertTrue(host.output().matches("(?s).*\\[wechat\\] share to chat: image [1-9]\\d* bytes, thumb [1-9].*"));
        host.step("back");
        tapWhenShown("iv_dance_course_report_exit");
        host.step("tap 确定");
        host.waitFor(1000);
        assertEquals("YSJDCourseDetailActivity", top());
    }

    /**
     * The saved TV choice goes straight to casting, then the landscape course; a wrong pose misses all. The
     * result page can be left at once from its share page.
     */
    @Test
    public void savedTvModeDancesLandscapeAndMisses() throws Exception {
        System.setProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME, TV);
        saved("just_dance_user_select_mirror_mode", 1);
        saved("just_dance_new_select_mode_has_show", true);
        JsonObject report = session(DANCE, "热身律动", "point_left.json", "ll_course_menu_start", TV, "tv_put_pattern_skip");
        assertTrue(mOut.toString("UTF-8").contains("start com.rennorel.android.biz.course.accompany.page.YSBSCourseActivity"));
        assertEquals(5, count(report, "missCount"));
        assertEquals(0, count(report, "perfectCount") + count(report, "goodCount") + count(report, "comboCount"));
        assertFalse(report.getAsJsonObject("danceCompleteInfo").get("dancingQueen").getAsBoolean());
        // the page is left within 500 ms of its share page opening, before the share picture is drawn
        saved("is_first_show_dance_alert", false);
        host.step("tap iv_share");
        host.step("back");
        host.step("tap iv_dance_course_report_exit");
        host.waitFor(1000);
        assertFalse(top().equals("YSJDCourseResultActivity"));
    }

    /** From a menu, the result page counts down and starts the menu's next dance by itself. */
    @Test
    public void menuResultCountsDownToNextDance() throws Exception {
        saved("setting_switch_phone_mode", false); // no put pattern: a countdown before the video
        session("js danceMenu {\"danceMenuId\":3101}", "3只舞 · 29千卡", "point_right.json", "ll_course_menu_start",
                "iv_choose_phone", "ll_course_menu_start", "tv_alert_after_pay_confirm");
        assertTrue(text("tv_dance_menu_list_title").contains("秒后开始下一只舞"));
        host.waitFor(8500);
        assertEquals("YSJDPortraitCourseActivity", top());
        assertEquals(2003, YSBSCourseService.getInstance().currentCourse().courseId);
    }

    /** Leaving the result page during that countdown starts no next dance. */
    @Test
    public void leavingTheResultStopsTheCountdown() throws Exception {
        saved("setting_switch_phone_mode", false);
        session("js danceMenu {\"danceMenuId\":3101}", "3只舞 · 29千卡", "point_right.json", "ll_course_menu_start",
                "iv_choose_phone", "ll_course_menu_start", "tv_alert_after_pay_confirm");
        host.step("back");
        tapWhenShown("确定");
        host.waitFor(8500);
        assertFalse(top().equals("YSJDPortraitCourseActivity"));
    }

    /** A groove the course gives as null is dropped, and the rule engine scores the others. */
    @Test
    public void nullGrooveIsSkipped() throws Exception {
        host.backend.table("dances").getAsJsonObject("2001").getAsJsonArray("danceGroove").add(JsonNull.INSTANCE);
        JsonObject report = session(DANCE, "热身律动", "point_right.json", "ll_course_menu_start", "iv_choose_phone",
                "ll_course_menu_start", "tv_put_pattern_skip");
        assertEquals(4, count(report, "perfectCount"));
        assertEquals(1, count(report, "goodCount"));
    }

    /** The camera's recorded parts are joined, set beside the dance video and put in the media store. */
    @Test
    public void danceVideoIsSavedToMediaStore() throws Exception {
        saved("setting_switch_phone_mode", false);
        saved("just_dance_user_select_mirror_mode", 2);
        saved("just_dance_new_select_mode_has_show", true);
        session(DANCE, "热身律动", "point_right.json", "ll_course_menu_start");
        tapWhenShown("iv_save_video");
        tapWhenShown("rl_save_video");
        for (long t = 0; top().equals("YSJDRecordActivity"); t += 100) {
            assertTrue(t < 30000);
            host.waitFor(100);
        }
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.application().getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        ContentValues video = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(64, (int) video.getAsInteger(MediaStore.Video.Media.WIDTH)); // me and the dance, side by side
        assertEquals(56, (int) video.getAsInteger(MediaStore.Video.Media.HEIGHT));
        assertTrue(video.getAsInteger(MediaStore.Video.Media.DURATION) > 10000);
        assertEquals(video.getAsLong(MediaStore.Video.Media.DATE_TAKEN) / 1000,
                (long) video.getAsLong(MediaStore.Video.Media.DATE_ADDED)); // seconds, taken in ms
        assertTrue(new File(video.getAsString(MediaStore.Video.Media.DATA)).length() > 0);
    }
}
