package com.rennorel.android.biz.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.otaliastudios.cameraview.CameraView;
import com.rennorel.android.biz.course.component.pay.PayBottomSheetDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayLandDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayStatusListener;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.page.CourseDetailActivity;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.core.DisplayUtils;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
        // each test's clock starts again at boot, as after a phone restart; the app's last-tap times go with it
        ReflectionHelpers.setStaticField(DisplayUtils.class, "sLastClickTime", 0L);
        ((SparseArray<?>) ReflectionHelpers.getStaticField(DisplayUtils.class, "sLastClickTimes")).clear();
        // the permission helper keeps the Application it was first given; each test has a new one
        ReflectionHelpers.setStaticField(com.mylhyl.acp.Acp.class, "sInstance", null);
        host = new Host(new PrintStream(mOut, true, "UTF-8"));
        host.start(null);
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

    private void discipline(Tracks tracks) throws Exception {
        CourseDetailActivity.start(host.top(), 101, 7, 0, 0);
        waitUntil(() -> host.screenText().contains("入门燃脂") && host.screenText().contains("摸高计数"), 5000);
        host.step("tap tv_course_detail_start");
        train(tracks, () -> top().equals("CourseResultActivity"), 150000);
        waitUntil(() -> host.screenText().contains("tv_item_course_result_score"), 5000);
        assertTrue(output().contains("start com.rennorel.android.biz.course.page.PositionAndMotionActivity"));
    }

    /** Job 1: detail -> start -> level -> position lock -> motions scored by the rule engine -> report with a score. */
    @Test
    public void disciplineCourseScores() throws Exception {
        discipline(id -> id == 1001 ? "arms_up.json" : "arms_pump.json");
        JsonObject report = lastReport("courseReports");
        assertEquals(101, report.get("courseId").getAsInt());
        assertEquals(100, report.get("courseScore").getAsInt());
        String screen = host.screenText();
        assertTrue(screen, screen.contains("\"100\"") && screen.contains("\"10 次\""));
    }

    /** Job 4: the pay sheet and the landscape pay dialog create an order that stays unpaid; the failure shows. */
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
        host.find("¥19");
        host.step("tap tv_pay");
        waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast("支付失败"), 5000);
        assertFalse(sheet.isAdded());
        int orders = host.backend.table("orders").size();
        assertTrue(orders >= 1);
        assertFalse(lastReport("orders").get("paid").getAsBoolean());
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
