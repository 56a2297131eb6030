package com.rennorel.android.biz.course.justdance.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.rennorel.android.common.BizSearchHistory;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
        host.backend.log.clear(); // the servers outlive a test: only this test's requests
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

    /** The H5 home opens a dance; the intro shows it, like and collect are kept by the server. */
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

    /**
     * A dance the server keeps locked (danceStatus 2) leads to the pay page, not the course; the
     * page's buyProduct opens the pay sheet, whose order stays unpaid: the page stays and nothing is unlocked.
     */
    @Test
    public void lockedDanceGoesToPay() throws Exception {
        openDance(2002);
        step("tap ll_course_menu_start");
        host.waitFor(500);
        assertEquals("YSJDPayActivity", top());
        assertFalse(requests().contains("course/dance/complete"));
        int orders = host.backend.table("orders").size();
        step("js buyProduct {\"data\":{\"productId\":901,\"productName\":\"舞动畅享卡（月卡）\",\"price\":1800}}");
        host.find("¥18");
        step("tap tv_pay");
        host.waitFor(3000);
        assertTrue(ShadowToast.showedToast("支付失败"));
        assertTrue(host.output().contains("[wechat] pay: partner standin-partner"));
        assertTrue(host.output().contains("start com.rennorel.android.wxapi.WXPayEntryActivity"));
        assertEquals(orders + 1, host.backend.table("orders").size());
        for (Map.Entry<String, JsonElement> e : host.backend.table("orders").entrySet()) {
            assertFalse(e.getValue().getAsJsonObject().get("paid").getAsBoolean());
        }
        assertEquals("YSJDPayActivity", top());
        assertFalse(profile().getAsJsonArray("unlockedDances").contains(new JsonPrimitive(2002)));
    }

    /** A battle room's pin that WeChat hands to the app (the wx step) is joined from the dance home. */
    @Test
    public void homeJoinsRoomByPin() throws Exception {
        Map<String, String> owner = new HashMap<>();
        owner.put("token", "tok-10002-demo");
        String pin = host.backend.answer("room/online/create", owner).getAsJsonObject("data")
                .getAsJsonObject("room").get("roomPinCode").getAsString();
        step("wx {\"roomPinCode\":\"" + pin + "\"}");
        host.waitFor(1500);
        assertTrue(requests().contains("roomPinCode=" + pin));
        assertEquals("YSLNRoomActivity", top());
    }

    /**
     * Hot words from the home's search bar; dance results, and menus not found with recommendations; a dance
     * not found offers a message to leave (an empty one is not sent); a blank query searches the hint; the history
     * is kept and cleared.
     */
    @Test
    public void searchDancesAndMenus() throws Exception {
        step("tap ll_search");
        host.waitFor(1000);
        step("tap 跳舞前先热身");
        host.waitFor(1000);
        host.find("热身律动");
        host.find("没有找到相关舞单");
        host.find("新手入门舞单");
        search("芭蕾");
        host.find("推荐舞蹈");
        step("tap tv_operation");
        step("tap tv_comment_input_send");
        assertFalse(requests().contains("search/leaveMessage"));
        step("type et_comment_input_content 想跳芭蕾");
        host.waitFor(1000);
        step("tap tv_comment_input_send");
        host.waitFor(1000);
        assertTrue(host.backend.table("danceLeaveMessages").toString().contains("想跳芭蕾"));
        step("tap iv_search_clear_input");
        host.find("搜索历史");
        assertTrue(BizSearchHistory.getInstance().getHistoryList().contains("芭蕾"));
        search("");
        assertFalse(requests().contains("keyword=,"));
        step("tap iv_search_clear_input");
        step("tap iv_search_history_clear");
        step("tap 确认删除");
        assertFalse(host.screenText().contains("iv_search_history_clear"));
        assertEquals(null, BizSearchHistory.getInstance().getHistoryList());
        Map<String, Backend.Endpoint> endpoints = ReflectionHelpers.getField(host.backend, "mEndpoints");
        Backend.Endpoint searching = endpoints.get("search");
        boolean[] busy = {true}; // a failed search, retried once the server answers again
        host.backend.on("search", form -> {
            if (busy[0]) {
                throw new Backend.Failure("A0500", "服务繁忙");
            }
            return searching.handle(form);
        });
        search("热身");
        assertTrue(host.screenText().contains("tv_click_retry"));
        busy[0] = false;
        step("tap tv_click_retry");
        host.waitFor(1000);
        assertFalse(host.screenText().contains("tv_click_retry"));
        host.find("热身律动");
    }

    private void search(String text) throws Exception {
        step("type et_search_input " + text);
        step("enter et_search_input");
        host.waitFor(1000);
    }

    /** A comment is posted on the comment tab (an empty one is not sent) and listed. */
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

    /** A dance is added to one of my menus, and the menu detail lists it. */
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

    private JsonObject stored(String table, int id) {
        return host.backend.table(table).getAsJsonObject(String.valueOf(id));
    }

    /**
     * My menu's dances are drag-sorted (the server keeps the order) and one is deleted (long press, two
     * confirmations); a menu with locked dances shows the unlock row, which opens the pay page.
     */
    @Test
    public void menuSortDeleteUnlock() throws Exception {
        step("js danceMenu {\"danceMenuId\":3001}");
        host.waitFor(1500);
        step("tap iv_sort");
        host.waitFor(500);
        step("drag iv_sort_dance#2 0 -200");
        host.waitFor(1000);
        step("tap tv_complete");
        host.waitFor(1500);
        assertEquals("[2003,2001]", stored("danceMenus", 3001).get("danceIds").toString());
        assertEquals("燃脂街舞", text("tv_course_name#1"));
        step("longtap 热身律动");
        step("tap tv_delete");
        step("tap 确认");
        host.waitFor(1500);
        assertEquals("[2003]", stored("danceMenus", 3001).get("danceIds").toString());
        assertFalse(host.screenText().contains("热身律动"));
        step("back");
        step("js danceMenu {\"danceMenuId\":3102}");
        host.waitFor(1500);
        assertEquals("含2首待解锁舞蹈", text("tv_dance_course_unlock_tip"));
        step("tap rl_dance_course_unlock");
        assertEquals("YSJDPayActivity", top());
    }

    /**
     * A menu is created from the home page, edited (name, a tag chosen, a cover from the album uploaded to
     * cloud storage) and shown edited, then deleted; an official menu is collected.
     */
    @Test
    public void menuCreateEditDeleteCollect() throws Exception {
        step("js createNewDanceTable {}");
        step("type et_menu_name 周末燃脂");
        host.waitFor(600);
        step("tap tv_complete");
        host.waitFor(1500);
        assertEquals("YSJDCourseMenuDetailActivity", top());
        int id = host.top().getIntent().getIntExtra("danceMenuId", 0);
        step("tap 编辑");
        host.waitFor(600);
        step("type et_menu_name 周末燃脂舞");
        step("tap rl_choosed_tag");
        host.waitFor(1000);
        step("tap 燃脂");
        step("tap 保存");
        step("tap rl_cover");
        host.waitFor(500);
        step("pick stubs/backend/data/oss/rennorel-course/plan/no_schedule.png");
        step("tap 从相册选择");
        host.waitFor(3000);
        step("tap 保存");
        host.waitFor(1500);
        JsonObject menu = stored("danceMenus", id);
        assertEquals("周末燃脂舞", menu.get("danceMenuName").getAsString());
        assertEquals(11, menu.getAsJsonArray("label").get(0).getAsJsonObject().get("labelId").getAsInt());
        assertTrue(menu.toString(), menu.getAsJsonObject("danceMenuImage").get("url").getAsString().contains("/type1/"));
        assertEquals("周末燃脂舞", text("tv_dance_menu_name"));
        step("tap 编辑");
        host.waitFor(600);
        // no storage token to be had: the cover upload fails, and saving is open again
        Map<String, Backend.Endpoint> endpoints = ReflectionHelpers.getField(host.backend, "mEndpoints");
        Backend.Endpoint token = endpoints.get("oss/assumeRole");
        host.backend.on("oss/assumeRole", form -> {
            throw new IllegalStateException("the token service is down");
        });
        step("tap rl_cover");
        host.waitFor(500);
        step("pick stubs/backend/data/oss/rennorel-course/plan/no_schedule.png");
        step("tap 从相册选择");
        host.waitFor(3000);
        step("type et_menu_name 周末燃脂舞曲");
        step("tap 保存");
        host.waitFor(1500);
        host.backend.on("oss/assumeRole", token);
        assertEquals("周末燃脂舞曲", stored("danceMenus", id).get("danceMenuName").getAsString());
        step("tap 编辑");
        host.waitFor(600);
        step("tap tv_delete_menu");
        step("tap 确认");
        host.waitFor(1500);
        assertFalse(host.backend.table("danceMenus").has(String.valueOf(id)));
        assertEquals("MainActivity", top());
        step("js danceMenu {\"danceMenuId\":3101}");
        host.waitFor(1500);
        step("tap iv_user_collect_status");
        host.waitFor(1000);
        assertTrue(profile().getAsJsonArray("collectedMenus").contains(new JsonPrimitive(3101)));
    }

    /**
     * A comment is liked and replied to (the replies show under it and in its detail dialog), another is
     * reported; my own comment is deleted and is gone.
     */
    @Test
    public void commentLikeReplyReportDelete() throws Exception {
        openDance(2001);
        step("tap 评论");
        step("tap iv_comment_like");
        host.waitFor(1000);
        assertTrue(stored("comments", 7001).getAsJsonArray("likedBy").contains(new JsonPrimitive(10001)));
        for (String reply : new String[]{"我也出汗了", "明天继续"}) {
            step("tap 热身很到位，出汗了");
            host.waitFor(500);
            step("type et_comment_input_content " + reply);
            host.waitFor(1000);
            step("tap tv_comment_input_send");
            host.waitFor(1000);
        }
        host.find("舞动小白：明天继续");
        step("tap 3条回复");
        host.waitFor(1000);
        host.find("回复 (3)");
        step("tap iv_comment_detail_close");
        step("longtap 节奏有点快");
        host.waitFor(500);
        step("tap 举报");
        assertTrue(ShadowToast.showedToast("举报成功，我们将尽快受理"));
        step("tap v_menu_comment_reply");
        host.waitFor(500);
        step("type et_comment_input_content 我的新评论");
        host.waitFor(1000);
        step("tap tv_comment_input_send");
        host.waitFor(1000);
        step("tap 我的新评论");
        host.waitFor(500);
        step("tap 删除");
        step("tap 确认");
        host.waitFor(1000);
        assertFalse(host.backend.table("comments").toString().contains("我的新评论"));
        assertFalse(host.screenText().contains("我的新评论"));
    }
}
