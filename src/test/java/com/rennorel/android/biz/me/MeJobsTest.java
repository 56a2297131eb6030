package com.rennorel.android.biz.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.Backend;
import com.rennorel.stub.backend.MeEndpoints;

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

import java.util.Map;
import java.util.concurrent.locks.LockSupport;


/**
 * The jobs of the "me" tab, each from the app's start in the host (signed in as the seeded user 10001 of
 * stubs/backend/data/users.json, data of stubs/backend/data/me.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MeJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(null);
        host.start(null);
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

    private void openMeTab() throws Exception {
        step("tap 我的");
        host.waitFor(1000);
    }

    private String top() {
        return host.top().getClass().getSimpleName();
    }

    private JsonObject user() {
        return host.backend.table("users").getAsJsonObject("10001");
    }

    /** The backend's requests since the mark (the backend, and its log, are shared by the tests of the class). */
    private String logSince(int mark) {
        java.util.List<String> log = host.backend.log;
        synchronized (log) {
            return String.join("\n", log.subList(mark, log.size()));
        }
    }

    private int bodyRecords() {
        return host.backend.table("me").getAsJsonObject("profiles").getAsJsonObject("10001")
                .getAsJsonArray("bodyData").size();
    }

    private Bitmap badge() {
        View hint = host.find("tv_hint");
        Bitmap bitmap = Bitmap.createBitmap(hint.getWidth(), hint.getHeight(), Bitmap.Config.ARGB_8888);
        hint.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The tab shows the profile, the unread badge, the self-built menus; the bell opens the messages. */
    @Test
    public void userCenterTab() throws Exception {
        // an unread message of its own (the seeded ones may have been read by another test of the class)
        JsonObject like = new JsonObject();
        like.addProperty("userMessageId", 7100 + host.backend.table("me").getAsJsonObject("profiles")
                .getAsJsonObject("10001").getAsJsonArray("messages").size());
        like.addProperty("messageType", 1);
        like.addProperty("contentType", 2);
        like.addProperty("operatorId", 10002);
        like.addProperty("danceMenuId", 3001);
        MeEndpoints.addMessage(host.backend, 10001, like);
        openMeTab();
        assertEquals("舞动小白", host.text("tv_user_center_name"));
        assertEquals(View.VISIBLE, host.find("tv_hint").getVisibility());
        badge(); // drawn with a small count first
        for (int i = 0; i < 100; i++) {
            like.addProperty("userMessageId", 6000 + i);
            MeEndpoints.addMessage(host.backend, 10001, like);
        }
        step("tap iv_user_center_setting");
        step("back");
        host.waitFor(1000);
        Bitmap badge = badge(); // "99+": the larger oval is painted below the text
        assertNotEquals(0, badge.getPixel(badge.getWidth() / 2, badge.getHeight() * 5 / 6));
        host.find("晨间唤醒");
        step("tap iv_user_center_message");
        host.waitFor(1000);
        assertEquals("UserMessageCenterActivity", top());
    }

    /** The account id is copied, a push switch is stored on the server. */
    @Test
    public void settings() throws Exception {
        openMeTab();
        step("tap iv_user_center_setting");
        assertEquals("UserSettingActivity", top());
        assertEquals("RR10001", host.text("tv_user_center_id"));
        step("tap v_user_center_id");
        assertTrue(host.output().contains("已将账号ID复制到剪贴板"));
        step("tap sw_push_praise");
        host.waitFor(500);
        assertFalse(user().get("likePush").getAsBoolean());
    }

    /** About shows the version and opens the privacy page. */
    @Test
    public void about() throws Exception {
        openMeTab();
        step("tap iv_user_center_setting");
        step("tap rl_user_center_about");
        assertEquals("AboutActivity", top());
        assertFalse(host.text("tv_about_version").isEmpty());
        step("tap rl_privacy_protocol");
        assertEquals("BizWebViewActivity", top());
    }

    /** An empty nickname is refused without a request; a valid edit is saved and the screen closes. */
    @Test
    public void editProfile() throws Exception {
        openMeTab();
        step("tap iv_user_center_avatar");
        assertEquals("UserInfoEditActivity", top());
        int mark = host.backend.log.size();
        step("tap ll_user_name");
        step("type et_edit_name  ");
        // a touch outside the field ends the editing (the activity's dispatchTouchEvent)
        step("tap tv_user_info_edit_other_info");
        step("tap tv_body_data_complete");
        assertTrue(host.output().contains("昵称不可以为空"));
        assertFalse(logSince(mark).contains("user/modifyInfo"));
        step("pick stubs/backend/data/oss/rennorel-course/plan/no_schedule.png");
        step("tap rl_avatar");
        step("tap 从相册选择");
        host.waitFor(3000);

        step("tap ll_user_name");
        step("type et_edit_name 新昵称");
        step("tap tv_user_info_edit_other_info");
        step("type et_age 31");
        step("tap tv_body_data_complete");
        host.waitFor(1000);
        assertEquals("新昵称", user().get("userPlaintextName").getAsString());
        assertEquals(31, user().get("age").getAsInt());
        assertTrue(user().get("avatarUrl").getAsString().contains("/user/10001/type1/"));
        assertFalse("UserInfoEditActivity".equals(top()));
    }

    /** A weight recorded for today is stored, then its record is deleted. */
    @Test
    public void bodyData() throws Exception {
        openMeTab();
        step("tap tv_to_data");
        host.waitFor(1000);
        assertEquals("UserBodyDataActivity", top());
        int before = bodyRecords();
        step("tap 记录体重");
        host.waitFor(1000);
        step("tap tv_save_weight");
        host.waitFor(1000);
        assertEquals(before + 1, bodyRecords());
        // opened again, the screen shows the week of the newest record (today's) first
        step("back");
        step("tap tv_to_data");
        host.waitFor(1000);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), host.text("tv_content"));
        step("tap tv_delete");
        host.waitFor(1000);
        host.settle(); // prints the toasts shown while waiting
        assertTrue(host.output().contains("删除成功"));
        assertEquals(before, bodyRecords());
    }

    /** The records list is grouped by month and opens a report page. */
    @Test
    public void exerciseRecords() throws Exception {
        openMeTab();
        step("tap rl_user_center_train_info");
        host.waitFor(1000);
        assertEquals("ExerciseRecordActivity", top());
        host.find("tv_exercise_report_group_month");
        step("tap 进阶塑形");
        host.waitFor(500);
        assertEquals("CourseResultActivity", top());
    }

    /** The collected dances, and another user's page from a message. */
    @Test
    public void collectionsAndPages() throws Exception {
        openMeTab();
        step("tap rl_user_center_dance_collect");
        host.waitFor(1000);
        assertEquals("UserDanceCollectActivity", top());
        host.find("元气女团舞");
        step("back");
        step("tap iv_user_center_message");
        host.waitFor(1000);
        step("tap 街舞阿杰");
        host.waitFor(1000);
        assertEquals("UserPersonalPageActivity", top());
        host.find("街舞基础十连");
        // an answer without the recent dances the page can do without
        Map<String, Backend.Endpoint> endpoints = ReflectionHelpers.getField(host.backend, "mEndpoints");
        Backend.Endpoint page = endpoints.get("user/personalPage");
        host.backend.on("user/personalPage", form -> {
            JsonObject data = (JsonObject) page.handle(form);
            data.remove("recentDanceList");
            return data;
        });
        step("back");
        step("tap 街舞阿杰");
        host.waitFor(1000);
        assertEquals("UserPersonalPageActivity", top());
        host.find("街舞基础十连");
    }

    /**
     * A comment on the user's own menu is replied to (stored under it) and deleted from the message centre; a
     * like of a deleted menu is left out, and leaving while the next page loads is safe.
     */
    @Test
    public void messageCenter() throws Exception {
        openMeTab();
        int mark = host.backend.log.size();
        JsonObject deleted = new JsonObject(); // a comment on the menu, deleted since: no replyComment
        deleted.addProperty("userMessageId", 7006);
        deleted.addProperty("messageType", 2);
        deleted.addProperty("contentType", 2);
        deleted.addProperty("minutesAgo", 10);
        deleted.addProperty("operatorId", 10003);
        deleted.addProperty("danceMenuId", 3001);
        MeEndpoints.addMessage(host.backend, 10001, deleted);
        JsonObject like = new JsonObject(); // likes of menu 3001, more than a page
        like.addProperty("messageType", 1);
        like.addProperty("contentType", 2);
        like.addProperty("operatorId", 10003);
        like.addProperty("danceMenuId", 3001);
        for (int i = 0; i < 30; i++) {
            like.addProperty("userMessageId", 5000 + i);
            MeEndpoints.addMessage(host.backend, 10001, like);
        }
        like.addProperty("userMessageId", 7999); // the newest, of a menu deleted since: no danceMenu, left out
        like.addProperty("danceMenuId", 3999);
        MeEndpoints.addMessage(host.backend, 10001, like);
        step("tap iv_user_center_message");
        host.waitFor(1000);
        step("tap 评论");
        host.waitFor(1000);
        step("tap 这个舞单太适合早上跳了！");
        step("tap 回复");
        host.waitFor(500);
        step("type et_comment_input_content 明早就跟着跳");
        step("tap tv_comment_input_send");
        host.waitFor(1000);
        assertTrue(host.backend.table("comments").toString().contains("\"parentCommentId\":9001"));
        step("tap 这个舞单太适合早上跳了！");
        step("tap 删除");
        host.waitFor(500);
        step("tap 确认");
        host.waitFor(1000);
        assertTrue(logSince(mark).contains("comment/delete"));
        boolean left = false;
        for (JsonElement m : host.backend.table("me").getAsJsonObject("profiles").getAsJsonObject("10001")
                .getAsJsonArray("messages")) {
            left |= m.getAsJsonObject().has("replyComment")
                    && m.getAsJsonObject().getAsJsonObject("replyComment").get("commentId").getAsInt() == 9001;
        }
        assertFalse(left);
        // the likes: the next page, asked for at the list's end, fails after the page was left
        step("tap 点赞");
        host.waitFor(1000);
        Map<String, Backend.Endpoint> endpoints = ReflectionHelpers.getField(host.backend, "mEndpoints");
        Backend.Endpoint messages = endpoints.get("user/message");
        host.backend.on("user/message", form -> {
            LockSupport.parkNanos(300_000_000L);
            throw new IllegalStateException("the message service is down");
        });
        ((RecyclerView) host.find("rv_message_praise")).scrollBy(0, 100_000);
        step("back");
        host.waitFor(1000);
        host.backend.on("user/message", messages);
        assertEquals("MainActivity", top());
        // the newest like shown opens its menu
        step("tap iv_user_center_message");
        host.waitFor(1000);
        step("tap 点赞");
        host.waitFor(1000);
        step("tap rl_message_content#1");
        host.waitFor(1000);
        assertEquals("YSJDCourseMenuDetailActivity", top());
    }

    /**
     * Without the privilege the VIP card leads to the pay page and there is no member badge; once the
     * stand-in grants it, the badge opens the member centre and its records.
     */
    @Test
    public void vipCenter() throws Exception {
        openMeTab();
        assertEquals(View.GONE, host.top().findViewById(com.rennorel.android.R.id.iv_ysjd_privilege).getVisibility());
        step("tap iv_vip_card_info");
        host.waitFor(500);
        assertEquals("YSJDPayActivity", top());
        step("back");
        host.waitFor(500);
        MeEndpoints.grantPrivilege(host.backend, 10001, System.currentTimeMillis() + 30L * 24 * 3600 * 1000, "test");
        step("tap iv_user_center_setting");
        step("back");
        host.waitFor(1000);
        step("tap iv_ysjd_privilege");
        host.waitFor(1000);
        assertEquals("VipCenterActivity", top());
        step("tap rl_vip_center_apply_record");
        host.waitFor(1000);
        assertEquals("VipApplyRecordActivity", top());
        host.find("舞动畅享卡");
    }
}
