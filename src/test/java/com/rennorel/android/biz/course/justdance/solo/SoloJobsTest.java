package com.rennorel.android.biz.course.justdance.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Jobs of the Just Dance solo area, each from the app's start in the host (signed in as the seeded user 10001;
 * dances, menus and comments of stubs/backend/data/dances.json, danceMenus.json, comments.json). The dance home is
 * an H5 page: its bridge calls (dancerDetail, danceMenu) open the native pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SoloJobsTest {

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(new PrintStream(mOut, true, "UTF-8"));
        host.start(null);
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
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    private String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    private String requests() {
        return String.join("\n", host.backend.log);
    }

    private JsonObject profile() {
        return host.backend.table("me").getAsJsonObject("profiles").getAsJsonObject("10001");
    }

    private void openDance(int courseId) throws Exception {
        step("js dancerDetail {\"courseId\":" + courseId + "}");
        host.waitFor(1500);
        assertEquals("YSJDCourseDetailActivity", top());
    }

    /** Jobs 1 and 3: the H5 home opens a dance; the intro shows it, like and collect are kept by the server. */
    @Test
    public void danceDetailLikeCollect() throws Exception {
        openDance(2001);
        assertEquals("热身律动", text("tv_course_detail_name"));
        assertTrue(requests().contains("course/dance/detail"));
        int likes = Integer.parseInt(text("tv_course_detail_like_count"));
        step("tap rl_course_detail_like");
        host.waitFor(500);
        assertEquals(String.valueOf(likes + 1), text("tv_course_detail_like_count"));
        step("tap rl_course_detail_collect");
        host.waitFor(500);
        assertTrue(profile().getAsJsonArray("likedDances").contains(new JsonPrimitive(2001)));
        assertTrue(profile().getAsJsonArray("collectedDances").contains(new JsonPrimitive(2001)));
    }

    /** Job 3: a dance the server keeps locked (danceStatus 2) leads to the pay page, not the course. */
    @Test
    public void lockedDanceGoesToPay() throws Exception {
        openDance(2002);
        step("tap ll_course_menu_start");
        host.waitFor(500);
        assertEquals("YSJDPayActivity", top());
        assertFalse(requests().contains("course/dance/complete"));
    }

    /** Job 7: a comment is posted on the comment tab (an empty one is not sent) and listed. */
    @Test
    public void postComment() throws Exception {
        openDance(2001);
        step("tap 评论");
        host.waitFor(1000);
        assertTrue(requests().contains("comment/dance/page"));
        step("tap v_menu_comment_reply");
        step("tap tv_comment_input_send");
        assertFalse(requests().contains("comment/dance/send"));
        step("type et_comment_input_content 跳完很开心");
        host.waitFor(1000);
        step("tap tv_comment_input_send");
        host.waitFor(1000);
        boolean kept = false;
        for (java.util.Map.Entry<String, JsonElement> e : host.backend.table("comments").entrySet()) {
            kept |= "跳完很开心".equals(e.getValue().getAsJsonObject().get("commentContent").getAsString());
        }
        assertTrue(kept);
        host.find("跳完很开心");
    }

    /** Job 6: a dance is added to one of my menus, and the menu detail lists it. */
    @Test
    public void addDanceToMenu() throws Exception {
        openDance(2001);
        step("tap iv_add_dance");
        host.waitFor(1000);
        step("tap 私藏燃脂");
        host.waitFor(1000);
        assertTrue(host.backend.table("danceMenus").getAsJsonObject("3002").getAsJsonArray("danceIds")
                .contains(new JsonPrimitive(2001)));
        step("back");
        step("js danceMenu {\"danceMenuId\":3002}");
        host.waitFor(1500);
        assertEquals("YSJDCourseMenuDetailActivity", top());
        host.find("热身律动");
    }
}
