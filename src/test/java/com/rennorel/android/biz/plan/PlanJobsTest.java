package com.rennorel.android.biz.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennorel.android.robust.cache.RobustCacheManager;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.Backend;
import com.rennorel.stub.backend.PlanEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The jobs of the plan tab, the coach pages and the growth pages, each from the app's start in the host
 * (signed in as the seeded user 10001, data of stubs/backend/data/plan.json). The stand-in server lives as long as
 * the JVM, so each test first gives user 10001 back its seeded record and plan state, and counts only the orders
 * it made itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlanJobsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Host host;
    /** The server the host started for an earlier test of this JVM (null before the first). */
    private static Backend sBackend;
    private final Set<String> mOrdersBefore = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        if (sBackend != null) {
            seededUser(sBackend);
        }
        host = new Host(null);
        host.start(null);
        sBackend = host.backend;
        mOrdersBefore.addAll(host.backend.table("orders").keySet());
        host.waitUntil(() -> host.topName().endsWith(".MainActivity"), 10000); // the sign-in's requests take real time
        host.waitFor(2000);
    }

    /** User 10001 as seeded: no schedule, no bound coach, no questionnaire answers (earlier tests gave it those). */
    private static void seededUser(Backend backend) throws Exception {
        JsonObject users = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data/users.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        backend.table("users").add("10001", users.get("10001"));
        backend.table("planUsers").remove("10001");
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void step(String line) throws Exception {
        host.step(line);
        host.waitFor(500);
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    /** Unpaid orders of user 10001 of a schedule, made in this test. */
    private int unpaidOrders(int scheduleId) {
        int n = 0;
        for (Map.Entry<String, JsonElement> e : host.backend.table("orders").entrySet()) {
            JsonObject order = e.getValue().getAsJsonObject();
            if (!mOrdersBefore.contains(e.getKey()) && order.has("scheduleId") && order.get("scheduleId").getAsInt() == scheduleId
                    && order.get("userId").getAsInt() == 10001 && !order.get("paid").getAsBoolean()) {
                n++;
            }
        }
        return n;
    }

    /** The user gets the 7-day trial schedule from today; the main screen is resumed so it reads the user again. */
    private void withTrialSchedule() throws Exception {
        PlanEndpoints.enrollForTest(host.backend, 10001, 200, System.currentTimeMillis());
        step("tap 我的");
        step("tap iv_user_center_setting");
        step("back");
        step("tap 减肥计划");
        host.waitFor(1000);
    }

    /** A view of the top activity by id name, shown or not. */
    private View view(String id) {
        return host.top().findViewById(host.top().getResources().getIdentifier(id, "id", host.top().getPackageName()));
    }

    private static String dayKey(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    /** Without a schedule the plan tab shows the slim-plan landing with the customise count. */
    @Test
    public void slimPlanTab() throws Exception {
        step("tap 减肥计划");
        // the seeded 12345, plus the users a test of this JVM made customise a plan
        JsonObject plan = host.backend.table("plan");
        int count = plan.get("customizeBase").getAsInt() + (plan.has("customized") ? plan.get("customized").getAsInt() : 0);
        assertTrue(host.text("tv_count").contains(count + "人定制"));
        host.find("tv_custom");
        // the user has a phone number: no bind-phone banner
        assertFalse(view("v_has_schedule").isShown());
    }

    /** The questionnaire, generation and plan choice lead to an unpaid order on the pay page. */
    @Test
    public void questionnaireToPay() throws Exception {
        step("tap 减肥计划");
        step("tap tv_custom");
        assertEquals("QuestionnaireChooseTypeActivity", top());
        step("tap tv_user_dance_preference_complete");
        assertTrue(host.output().contains("请至少选择一个"));
        assertEquals("QuestionnaireChooseTypeActivity", top());
        step("tap 每周1-2次");
        step("tap tv_user_dance_preference_complete");
        assertEquals("你最想改善哪些部位？", host.text("tv_questionnaire_title"));
        step("tap 腰腹");
        step("tap 腿部");
        step("tap tv_user_dance_preference_complete");
        assertEquals("SlimPlanWeightHeightActivity", top());
        assertEquals("165", host.text("tv_ystc_body_data_height"));
        step("drag sr_ystc_body_data_height -320 0");
        step("tap tv_next");
        assertEquals("SlimPlanTargetWeightActivity", top());
        // the last answer starts the 3 s generation page, which goes on to the coach choice
        step("tap tv_next");
        host.waitFor(4000);
        assertEquals("SlimPlanSelectCoachActivity", top());
        step("tap tv_next");
        host.waitFor(1000);
        assertEquals("SlimPlanSelectActivity", top());
        assertTrue(String.join("\n", host.backend.log).contains("schedule/customize {"));
        assertTrue(String.join("\n", host.backend.log).contains("\"feedbackContent\":\"166.8,55.0\""));
        step("tap tv_pay");
        host.waitFor(1000);
        assertEquals("PayActivity", top());
        assertEquals("45天定制减肥计划", host.text("tv_pay_schedule_name"));
        assertEquals(1, unpaidOrders(201));
        step("tap tv_pay_confirm");
        host.waitFor(1000);
        host.settle(); // reports the toasts shown while waiting
        assertTrue(host.output().contains("订单未支付"));
        assertTrue(host.output().contains("prepay id prepay-" + host.text("tv_pay_order_id") + ", sign standin; the user cancels"));
        assertEquals("PayActivity", top());
    }

    /** The calendar marks the schedule's days; today's courses, the weight card; a locked day leads to unlocking. */
    @Test
    public void coachTaskCalendar() throws Exception {
        withTrialSchedule();
        assertTrue(host.find("calendarView").isShown());
        long today = System.currentTimeMillis();
        step("tap " + dayKey(today) + " 练");
        host.waitFor(1000);
        host.find("7天燃脂体验计划");
        host.find("入门燃脂");
        assertTrue(host.find("cv_record_weight").isShown());
        step("tap " + dayKey(today + 4 * DAY) + " 锁");
        host.waitFor(1000);
        assertTrue(host.text("tv_unlock_tip").contains("未解锁"));
        step("tap tv_ystc_alert_confirm");
        host.waitFor(1000);
        assertEquals("CourseUnLockActivity", top());
        step("tap tv_to_pay");
        host.waitFor(1000);
        assertEquals("PayActivity", top());
        assertEquals(1, unpaidOrders(202));
    }

    /** The training record asks for the week, then the month statistics. */
    @Test
    public void trainRecord() throws Exception {
        step("tap 减肥计划");
        withTrialSchedule();
        step("tap 训练档案");
        host.waitFor(1000);
        assertFalse(host.text("tv_train_center_cur_date").isEmpty());
        String log = String.join("\n", host.backend.log);
        assertTrue(log.contains("user/exerciseData") && log.contains("sourcePage=2"));
        step("tap ll_train_center_change_week_or_month");
        host.waitFor(1000);
        assertTrue(String.join("\n", host.backend.log).contains("dateType=2"));
    }

    /** The apply dialog of a schedule card offers instalments and enrols into an unpaid order. */
    @Test
    public void applyDialog() throws Exception {
        withTrialSchedule();
        step("tap 训练档案");
        step("tap v_train_center_exclusive_teacher");
        host.waitFor(1000);
        assertEquals("ExclusiveTeacherActivity", top());
        step("tap 45天定制减肥计划");
        host.waitFor(1000);
        assertEquals("ScheduleDetailActivity", top());
        step("tap tv_schedule_detail_apply");
        host.waitFor(1000);
        assertEquals("¥199 ¥299", host.text("tv_apply_dialog_price"));
        step("tap 3期 每期¥66.33");
        step("tap et_apply_dialog_start_date");
        step("back");
        step("tap tv_apply_dialog_apply");
        host.waitFor(1000);
        assertEquals("PayActivity", top());
        assertEquals("花呗分期（3期）", host.text("rb_pay_hbcredit"));
        assertEquals(1, unpaidOrders(201));
    }

    /** With the questionnaire off (strategy 3) the coach tab lists the experience courses; a video plays. */
    @Test
    public void coachTab() throws Exception {
        // the server's experiment now answers strategy 3; the app takes the new answer (its cache is renewed)
        JsonObject strategy = new JsonObject();
        strategy.addProperty("strategy", 3);
        JsonObject robust = host.backend.state.getAsJsonObject("robust");
        JsonElement seeded = robust.get("android_slim_plan");
        robust.add("android_slim_plan", strategy);
        RobustCacheManager.getInstance().clearData();
        RobustCacheManager.getInstance().cacheRobustData(robust.deepCopy());
        assertFalse(QuestionnaireController.getInstance().isOpen());
        try {
            coachTabWithStrategy3();
        } finally {
            // the experiment is kept by the app's process-wide cache: back to the seeded answer for the other tests
            robust.add("android_slim_plan", seeded);
            RobustCacheManager.getInstance().clearData();
            RobustCacheManager.getInstance().cacheRobustData(robust.deepCopy());
        }
    }

    private void coachTabWithStrategy3() throws Exception {
        // the main screen chooses its tabs when made: the user leaves the app and opens it again
        reopen();
        step("tap 私教课");
        host.waitFor(1000);
        host.find("入门燃脂");
        host.find("舞力全开");
        // a dance's preview video: the dance tab's battle room shows the room's dance
        step("tap 舞力全开");
        step("js friendsOnlinePK {}");
        step("tap iv_create_room");
        host.waitFor(1000);
        step("tap iv_play_video_icon");
        assertEquals("VideoDetailActivity", top());
    }

    /** The user leaves the app from the main screen and opens it again from the launcher. */
    private void reopen() throws Exception {
        step("back");
        assertEquals(null, host.top());
        host.application().startActivity(host.application().getPackageManager() // the launcher names the activity
                .getLaunchIntentForPackage(host.application().getPackageName()));
        host.waitFor(1000);
        assertEquals("MainActivity", top());
    }

    /** The exclusive coach is bound; the launch pop-up at the app's start opens the H5 page or the enrolment. */
    @Test
    public void growth() throws Exception {
        withTrialSchedule();
        step("tap rl_guide_weChat");
        host.waitFor(1000);
        assertEquals("ExclusiveTeacherActivity", top());
        step("tap tv_exclusive_teacher_bind");
        host.waitFor(1000);
        assertEquals(1, host.backend.table("planUsers").getAsJsonObject("10001").get("vipCoachId").getAsInt());
        assertTrue(host.find("iv_exclusive_teacher_qr").isShown());
        step("back");
        try {
            // the server offers a pop-up of content type 3 (the campaign's H5 page), then 5 (its enrolment)
            System.setProperty("stub.launchPopup", "3");
            reopen();
            assertTrue(((android.widget.ImageView) host.find("iv_schedule")).getDrawable() != null); // the downloaded image
            step("tap iv_schedule");
            assertEquals("BizWebViewActivity", top());
            assertTrue(host.top().getIntent().getStringExtra("url").endsWith("/h5/campaign/201"));
            step("js finishPage {}"); // the page swallows the back key
            System.setProperty("stub.launchPopup", "5");
            reopen();
            step("tap iv_schedule");
            host.waitFor(1000);
            assertEquals("Sales2BizEnrollActivity", top());
        } finally {
            System.clearProperty("stub.launchPopup");
        }
        assertEquals("45天定制减肥计划", host.text("tv_sales_schedule_name"));
        step("tap tv_sales_enroll");
        host.waitFor(1000);
        assertEquals("PayActivity", top());
        assertEquals(1, unpaidOrders(201));
    }
}
