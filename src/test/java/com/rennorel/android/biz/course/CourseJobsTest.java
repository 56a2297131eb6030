package com.rennorel.android.biz.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.otaliastudios.cameraview.CameraView;
import com.rennorel.android.biz.course.component.pay.PayBottomSheetDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayLandDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayStatusListener;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.model.MotionModel;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Jobs of the course core, each from the app's start in the host (signed in as the seeded user 10001; courses and
 * motions of stubs/backend/data/courses.json and motions.json). The camera plays the pose tracks of
 * stubs/backend/data/tracks/, chosen by the motion on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CourseJobsTest {

    private static final String TRACKS = "stubs/backend/data/tracks/";
    private static final String GRADIENTER = "GradienterActivity";

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private Host host;
    private String mTrack;

    @Before
    public void setUp() throws Exception {
        host = new Host(new PrintStream(mOut, true, "UTF-8"));
        host.start(null);
        host.waitUntil(() -> host.topName().endsWith(".MainActivity"), 10000); // the sign-in's requests take real time
        host.waitFor(1500);
        assertEquals("MainActivity", top());
    }

    @After
    public void tearDown() {
        CameraView.deliverPoseTrack(null);
        if (host != null) {
            host.stop();
        }
    }

    private String top() {
        return host.top() == null ? "" : host.top().getClass().getSimpleName();
    }

    private String output() {
        return new String(mOut.toByteArray(), StandardCharsets.UTF_8);
    }

    private String served() {
        synchronized (host.backend.log) {
            return String.join("\n", host.backend.log);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    interface Tracks {
        String forMotion(int motionId);
    }

    private void waitUntil(Check check, long maxMs) throws Exception {
        for (long waited = 0; waited <= maxMs; waited += 100) {
            if (check.ok()) {
                return;
            }
            host.waitFor(100);
        }
        throw new AssertionError("not reached in " + maxMs + " ms; top " + top() + "\n" + host.screenText());
    }

    /** The level screen: the user has placed the phone. Then each motion's camera track until {@code end}. */
    private void train(Tracks tracks, Check end, long maxMs) throws Exception {
        waitUntil(() -> top().equals(GRADIENTER) && host.screenText().contains("\"摆好了\""), 15000);
        host.step("tap 摆好了");
        waitUntil(() -> {
            MotionModel motion = CourseService.getInstance().currentMotion();
            if (motion != null && !end.ok()) {
                String track = tracks.forMotion(motion.motionId);
                if (!track.equals(mTrack)) {
                    host.frames(new File(TRACKS + track));
                    mTrack = track;
                }
            }
            return end.ok();
        }, maxMs);
    }

    private JsonObject lastReport(String table) {
        JsonObject last = null;
        for (Map.Entry<String, JsonElement> e : host.backend.table(table).entrySet()) {
            last = e.getValue().getAsJsonObject();
        }
        return last;
    }

    /** The plan tab's training record (减肥计划 > 训练档案), then one of its entries. */
    private void trainingRecord(String entry) throws Exception {
        host.step("tap 减肥计划");
        host.step("tap 训练档案");
        host.step("tap " + entry);
    }

    /** 训练档案 > 我的专属教练 > the cards (else 入门燃脂, course 101) > 开始训练, then training until {@code end}. */
    private void discipline(Tracks tracks, Check end, String... cards) throws Exception {
        trainingRecord("v_train_center_exclusive_teacher");
        for (String card : cards.length == 0 ? new String[]{"入门燃脂"} : cards) {
            waitUntil(() -> host.screenText().contains("\"" + card + "\""), 5000);
            host.step("tap " + card);
        }
        waitUntil(() -> host.screenText().contains("摸高计数"), 5000);
        host.waitFor(500); // a start within 500 ms of the last tap is taken for a double tap and dropped
        host.step("tap tv_course_detail_start");
        train(tracks, end, 150000);
        assertTrue(output().contains("start com.rennorel.android.biz.course.page.PositionAndMotionActivity"));
    }

    private boolean report() {
        return top().equals("CourseResultActivity") && host.screenText().contains("tv_item_course_result_score");
    }

    /** Back pauses the motion; its menu comes with the next frames. */
    private void pauseMenu() throws Exception {
        host.step("back");
        waitUntil(() -> host.screenText().contains("tv_more_continue"), 2000);
    }

    private boolean exercising(int motionId) {
        MotionModel motion = CourseService.getInstance().currentMotion();
        return motion != null && motion.motionId == motionId && host.screenText().contains("pb_motion");
    }

    /** Detail -> start -> level -> position lock -> motions scored by the rule engine -> report -> share card. */
    @Test
    public void disciplineCourseScores() throws Exception {
        discipline(id -> id == 1001 ? "arms_up.json" : "arms_pump.json", this::report);
        JsonObject report = lastReport("courseReports");
        assertEquals(101, report.get("courseId").getAsInt());
        assertEquals(100, report.get("courseScore").getAsInt());
        String screen = host.screenText();
        assertTrue(screen, screen.contains("\"100\"") && screen.contains("\"10 次\""));
        host.step("tap iv_title_bar_right");
        waitUntil(() -> top().equals("ShareCourseReportActivity"), 3000);
        host.waitFor(1000); // the card is drawn 500 ms after the page opens
        host.step("tap 保存图片");
        assertTrue(ShadowToast.showedToast("保存成功"));
        host.step("tap ll_share_moments");
        assertTrue(output().matches("(?s).*\\[wechat\\] share to moments: image [1-9]\\d* bytes, thumb [1-9].*"));
    }

    /** The video course 跟练视频 (plan 45天定制减肥计划): the video report lists each motion's trained time. */
    @Test
    public void videoCourseReportsMotionTimes() throws Exception {
        discipline(id -> id == 1001 ? "arms_up.json" : "arms_pump.json", () -> top().equals("CourseVideoResultActivity")
                && host.screenText().contains("tv_item_course_result_time"), "45天定制减肥计划", "跟练视频");
        assertTrue(served().contains("course/complete {"));
        JsonObject report = lastReport("courseReports");
        assertEquals(106, report.get("courseId").getAsInt());
        JsonArray motions = report.getAsJsonArray("motionReportList");
        assertEquals(20, motions.get(0).getAsJsonObject().get("motionCompleteTime").getAsDouble(), 0.2); // its 20 s countdown
        assertTrue(motions.get(1).getAsJsonObject().get("motionCompleteTime").getAsDouble() < 10); // ended by its 10 touches, not its 30 s
        String screen = host.screenText();
        for (JsonElement motion : motions) {
            String time = String.format("\"00:%02d\"", motion.getAsJsonObject().get("motionCompleteTime").getAsInt());
            assertTrue(screen, screen.contains(motion.getAsJsonObject().get("motionName").getAsString()) && screen.contains(time));
        }
    }

    /**
     * On a track that never meets a rule (arms down): nothing held or touched, score 0. The pause menu
     * continues, skips to the next motion (the last one offers no next) and exits after confirmation.
     */
    @Test
    public void neverMatchingTrackScoresNothing() throws Exception {
        discipline(id -> "arms_down.json", () -> exercising(1001));
        host.waitFor(3000);
        pauseMenu();
        host.step("tap tv_more_continue");
        host.waitFor(2000);
        assertTrue(exercising(1001));
        pauseMenu();
        host.step("tap tv_more_next");
        waitUntil(() -> exercising(1002), 20000);
        host.waitFor(3000);
        pauseMenu();
        assertFalse(host.screenText().contains("tv_more_next"));
        host.step("tap tv_more_exit");
        host.waitFor(500); // the confirmation comes with the next frames
        host.step("tap 结束训练");
        waitUntil(this::report, 5000);
        JsonObject report = lastReport("courseReports");
        assertEquals(0, report.get("courseScore").getAsInt());
        assertFalse(report.get("finished").getAsBoolean());
        for (JsonElement motion : report.getAsJsonArray("motionReportList")) {
            assertEquals(0, motion.getAsJsonObject().get("realHoldingTime").getAsDouble(), 0);
            assertEquals(0, motion.getAsJsonObject().get("counterFloaterTouch").getAsInt());
        }
    }

    /** 我的 > 体能测试 -> TC grading per groove; three misses end the squat test early -> TC report. */
    @Test
    public void physicalTestGrades() throws Exception {
        host.step("tap 我的");
        host.step("tap 体能测试");
        waitUntil(() -> host.find("tv_ystc_start").isEnabled(), 5000);
        host.step("type et_ystc_height 170");
        host.step("type et_ystc_weight 60");
        host.step("tap tv_ystc_start");
        train(id -> id == 3001 ? "arms_up.json" : "no_body.json",
                () -> top().equals("YSTCReportActivity") && host.screenText().contains("\"50\""), 90000);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("举手节拍测试 100 分 great 4 · good 0 · miss 0")
                && screen.contains("深蹲节拍测试 0 分 great 0 · good 0 · miss 4"));
        JsonArray info = JsonParser.parseString(host.top().getIntent().getStringExtra("motion_complete_info")).getAsJsonArray();
        assertTrue(info.get(1).getAsJsonObject().get("countdownLeft").getAsDouble() > 0);
    }

    /** 训练档案 > 悟空专区 -> the novice course: squat hold, 20 jabs, jumping to 10 kcal -> its end posted. */
    @Test
    public void wuKongCompletes() throws Exception {
        trainingRecord("悟空专区");
        train(id -> id == 4003 ? "arms_up_squat.json" : "arms_pump.json", () -> served().contains("course/noviceCourse/complete"), 240000);
        String post = served().substring(served().indexOf("course/noviceCourse/complete"));
        assertTrue(post, post.contains("isFinished=true"));
        JsonArray info = JsonParser.parseReader(new JsonReader(new StringReader(post.substring(post.indexOf("motionCompleteInfo=") + 19))))
                .getAsJsonArray();
        assertEquals(10, info.get(3).getAsJsonObject().get("realHoldingTime").getAsDouble(), 0);
        assertEquals(20, info.get(5).getAsJsonObject().get("counterFloaterTouch").getAsInt());
    }

    /** The pay sheet and the landscape pay dialog create an order that stays unpaid; the failure shows. */
    @Test
    public void payStaysUnpaid() throws Exception {
        FragmentActivity main = (FragmentActivity) host.top();
        ProductModel pm = new ProductModel();
        pm.productId = 901;
        pm.productName = "舞动畅享卡（月卡）";
        pm.price = 1990;
        PayBottomSheetDialogFragment sheet = new PayBottomSheetDialogFragment();
        sheet.setData(pm, 0);
        sheet.show(main.getSupportFragmentManager(), "pay");
        host.settle();
        host.find("¥19.9");
        host.step("tap tv_pay");
        waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast("支付失败"), 5000);
        assertFalse(sheet.isAdded());
        int orders = host.backend.table("orders").size();
        assertTrue(orders >= 1);
        assertFalse(lastReport("orders").get("paid").getAsBoolean());
        assertTrue(output().contains("prepay id prepay-" + lastReport("orders").get("orderId") + ", sign standin; the user cancels"));
        assertTrue(served().contains("subscribe/wxOrderQuery"));

        final boolean[] failed = {false};
        PayLandDialogFragment land = new PayLandDialogFragment();
        land.setData(pm, 8);
        land.setPayStatusListener(new PayStatusListener() {
            @Override
            public void onSuccess(int entrance, ProductModel p) {
                throw new AssertionError("paid");
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        host.waitFor(1000); // a second tap on a pay button within the fast-tap guard is dropped
        land.show(main.getSupportFragmentManager(), "payLand");
        host.settle();
        host.step("tap rl_pay_alipay");
        host.step("tap tv_pay");
        waitUntil(() -> failed[0], 5000);
        assertEquals(orders + 1, host.backend.table("orders").size());
        assertFalse(lastReport("orders").get("paid").getAsBoolean());
        assertTrue(served().contains("subscribe/aliOrderQuery"));
    }
}
