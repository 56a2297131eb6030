/*
 * Tests the accompany course through an AccompanyFlow rule that owns the host and steps through
 * the shared path: detail, start, cast and placement. Each test then plays a pose track over given
 * spans of video time with flow.play. It checks screen texts, the kcal total, the mirroring state
 * and the last course/accompany/complete request in the backend log. One test runs the video to
 * its end; the other exits midway through the more menu.
 */
package com.rennorel.android.biz.course.accompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The accompany course: detail -> start (permissions, video download) -> cast screen ->
 * put pattern -> course screen (video, motion names and countdowns, position lock, rule notice
 * bubble, kcal, score) -> video end -> big-screen report from course/accompany/complete; and the
 * mid-way exit through the more menu and YSBSExitCourseAlert to the course result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccompanyCourseTest {

    @Rule
    public final AccompanyFlow flow = new AccompanyFlow();
    /**
     * The same host the rule drives, taken when the test instance is built.
     */
    private final Host host = flow.host;

    @Test
    public void courseRunsFromDetailToReport() throws Exception {
        flow.openDetail();
        flow.startToCastScreen();
        flow.castAndPlaceToCourse();
        assertTrue(LelinkSourceSDK.getInstance().isMirroring());

        // motion 1 (0-12 s): guide until 3 s, then the position lock with its countdown
        flow.play("arms_pump.json", 0, 2000);
        assertEquals("举手跟练", host.text("tv_motion_name"));
        assertTrue(host.text("tv_motion_duration").matches("00:\\d\\d"));
        List<String> seen = new ArrayList<>();
        // Watches from 2 s to 12 s in 500 ms slices, so a tip shown only briefly is still caught.
        playWatching(2000, 12000, seen, "tv_position_tips", "手臂不要放下");
        assertTrue("position lock shown: " + seen, seen.contains("tv_position_tips"));
        assertTrue("rule notice bubble shown: " + seen, seen.contains("手臂不要放下"));

        // motion 2 (12-24 s): no position lock
        flow.play("arms_pump.json", 12000, 13000);
        assertEquals("开合摸高", host.text("tv_motion_name"));
        // Stops just short of 24 s, so the kcal total and the score are read while the course
        // screen is still up.
        flow.play("arms_pump.json", 13000, 23900);

        double kcal = KcalCalculateManager.getInstance().getTotalKcal();
        assertTrue("kcal from the poses: " + kcal, kcal > 0);
        // The score shown must be the kcal total times 61.61219, rounded; for example, 1.0 kcal
        // must show "62".
        assertEquals(String.valueOf(Math.round(kcal * 61.61219)), host.text("tv_rating_score"));

        host.waitUntil(() -> host.topName().equals(AccompanyFlow.REPORT), 3000); // the video ends
        host.waitUntil(() -> host.screenText().contains("2组动作"), 5000);
        assertTrue(host.screenText().contains("客厅燃脂跟练"));
        String complete = lastRequest("course/accompany/complete");
        assertTrue(complete, complete.contains("isFinished=true"));
        assertTrue(complete, complete.contains("\"motionId\":2001") && complete.contains("\"motionId\":2002"));

        // leaving the report ends the course and the casting (exits closer than 1 s are one exit)
        host.waitFor(1100);
        host.tap("iv_ysbs_course_report_back");
        host.settle();
        host.tap("结束并退出");
        host.settle();
        assertFalse(host.topName().equals(AccompanyFlow.REPORT));
        assertFalse(LelinkSourceSDK.getInstance().isMirroring());
    }

    @Test
    public void exitMidwayShowsTheCourseResult() throws Exception {
        flow.openDetail();
        flow.startToCastScreen();
        flow.castAndPlaceToCourse();
        flow.play("arms_pump.json", 0, 4000);

        // a new dialog's window shows with the next frames: the user taps on once it is there
        host.tap("view_course_effect_container");
        host.waitFor(100);
        host.tap("tv_more_exit");
        host.waitFor(100);
        host.tap("结束并退出");
        host.settle();
        // endsWith is used because topName gives the qualified class name here.
        host.waitUntil(() -> host.topName().endsWith(".CourseResultActivity"), 3000);
        host.waitFor(500);
        String complete = lastRequest("course/accompany/complete");
        assertTrue(complete, complete.contains("isFinished=false"));
        assertFalse(LelinkSourceSDK.getInstance().isMirroring());
    }

    /** Plays the video from..to, noting which of the names (id or text) showed on the way. */
    private void playWatching(int fromMs, int toMs, List<String> seen, String... names) throws Exception {
        // Steps in 500 ms slices, the last clipped by Math.min; 2000 to 12000 gives 20 slices.
        for (int t = fromMs; t < toMs; t += 500) {
            flow.play("arms_pump.json", t, Math.min(t + 500, toMs));
            String screen = host.screenText();
            for (String name : names) {
                // Each name is recorded once, in the order it first appears.
                if (!seen.contains(name) && screen.contains(name)) {
                    seen.add(name);
                }
            }
        }
    }

    private String lastRequest(String path) {
        List<String> log = host.backend.log;
        synchronized (log) {
            // Scans from the newest entry back, so a repeated request yields its latest instance.
            // The spaces around the path keep a longer path that starts with it from matching.
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).contains(" " + path + " ")) {
                    return log.get(i);
                }
            }
        }
        throw new AssertionError("no request to " + path + " in " + log);
    }
}
