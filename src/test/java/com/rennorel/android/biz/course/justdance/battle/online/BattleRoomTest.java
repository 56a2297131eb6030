/*
 * Each test drives the app as one room member while the other members act straight on the server
 * through the BattleFlow rule, then waits for the app's screen or output to show the change.
 * flow.data sends a request as a given player and returns its data object, and flow.call returns
 * the whole answer with its statusCode. The app's own account is user 10001 and P3 is 10003, so
 * the kick requests name those ids. All checks are made through host.waitUntil with a timeout,
 * because the looper is paused and the room only learns of server-side changes through its poll.
 */
package com.rennorel.android.biz.course.justdance.battle.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rennorel.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Online battles: the lobby creates a room or joins one by its 4-digit code
 * (a wrong code shows the server's hint); in the room the players and their states follow the
 * room/status poll, the owner changes the dance, chat phrases show as bubbles, a player gets
 * ready, the owner kicks a player; leaving, a closed room (A1201), being kicked (A1211) and a
 * request the room refuses (A1214) lead back to the lobby with the app's notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BattleRoomTest {

    /**
     * JUnit makes a new test instance for every test method, so each test gets a fresh flow and
     * with it a fresh host.
     */
    @Rule
    public final BattleFlow flow = new BattleFlow();
    /**
     * This must stay below flow: a field initializer that reads flow before its declaration does
     * not compile.
     */
    private final Host host = flow.host;

    @Test
    public void ownerRoom() throws Exception {
        // The app creates the room, so it is the owner here: start is shown and ready is not;
        // screenText includes view ids, which is why an id can be searched in it.
        String pin = flow.createRoom();
        assertTrue(flow.served("room/online/create", "requestTS="));
        assertTrue(host.screenText().contains("tv_ysln_room_start"));
        assertFalse(host.isShown("tv_ysln_room_ready"));
        host.waitUntil(() -> host.screenText().contains("热身律动"), 2000);

        // a player joins by the code: the poll shows it, not ready yet, so start is off
        JsonObject room = flow.data(BattleFlow.P2, "room/user/join", "roomPinCode", pin).getAsJsonObject("room");
        String roomId = room.get("roomId").getAsString();
        // The owner's kick button in seat 1 appears only after the poll lists the new player,
        // which is why this waits and does not assert at once.
        host.waitUntil(() -> host.isShown("iv_ysln_player1_kickout"), 2500);
        host.waitUntil(() -> host.output().contains("[toast] 有新玩家加入了房间"), 500);
        // Start stays disabled while the only other player is not ready.
        assertFalse(host.find("tv_ysln_room_start").isEnabled());

        // the owner picks a VIP dance of the PK list: locked, it stays on the room's dance; then an open one
        host.step("tap iv_item_ysln_dance_cover#2");
        host.waitUntil(() -> host.output().contains("[toast] 这支舞还未解锁"), 2000);
        host.waitUntil(() -> host.text("tv_ysln_dance_title").equals("热身律动"), 2000);
        host.step("tap iv_item_ysln_dance_cover#3");
        host.waitUntil(() -> flow.served("room/course/change", "courseId=2003"), 2000);
        host.waitUntil(() -> host.text("tv_ysln_dance_title").equals("燃脂街舞"), 2000);
        // Reading the room as P2 proves the change reached the server, not only the owner's
        // screen.
        assertEquals(2003, flow.data(BattleFlow.P2, "room/status", "roomId", roomId)
                .getAsJsonObject("room").getAsJsonObject("course").get("courseId").getAsInt());

        // chat: the owner's phrase reaches the player; the player's shows in its seat
        flow.tap("iv_ysln_room_chat");
        flow.tap("快点准备呀");
        host.waitUntil(() -> flow.served("room/user/send", "message=快点准备呀"), 2000);
        // The owner is entry 0 of userList, and the phrase just sent is the first entry of its
        // message array.
        JsonObject owner = flow.data(BattleFlow.P2, "room/status", "roomId", roomId)
                .getAsJsonObject("room").getAsJsonArray("userList").get(0).getAsJsonObject();
        assertEquals("快点准备呀", owner.getAsJsonArray("message").get(0).getAsString());
        // P2's message reaches the app only through the poll, hence the 2500 ms wait on seat 1's
        // bubble.
        flow.data(BattleFlow.P2, "room/user/send", "roomId", roomId, "message", "等等我");
        host.waitUntil(() -> host.isShown("tv_ysln_player1_msg") && host.text("tv_ysln_player1_msg").equals("等等我"), 2500);

        // the player gets ready: READY in its seat, start turns on
        flow.data(BattleFlow.P2, "room/user/status", "roomId", roomId, "userStatus", "1");
        host.waitUntil(() -> host.text("tv_ysln_player1_status_ready").equals("READY")
                && host.find("tv_ysln_room_start").isEnabled(), 2500);

        // a second player joins, the owner kicks it: it hears A1211
        flow.data(BattleFlow.P3, "room/user/join", "roomPinCode", pin);
        host.waitUntil(() -> host.isShown("iv_ysln_player2_kickout"), 2500);
        flow.tap("iv_ysln_player2_kickout");
        host.waitUntil(() -> flow.served("room/user/kickout", "userId=10003"), 2000);
        host.waitUntil(() -> !host.isShown("iv_ysln_player2_kickout"), 2500);
        // After the kick, P3's own status request is refused with A1211 rather than answered with
        // the room.
        assertEquals("A1211", flow.call(BattleFlow.P3, "room/status", "roomId", roomId).get("statusCode").getAsString());

        // invite: the WeChat friend card carries the room code
        flow.tap("tv_ysln_room_invite");
        host.waitUntil(() -> host.isShown("tv_share_wechat_friend"), 1000); // its window is laid out at the next frame
        flow.tap("tv_share_wechat_friend");
        host.waitUntil(() -> host.output().contains("[wechat] share to chat: mini program"), 3000);
        // The pin is carried twice, in the mini program's query and in the card title.
        assertTrue(host.output().contains("roomPinCode=" + pin + ", title \"来和我跳舞PK，房间号 " + pin + "\""));

        // the owner leaves: the room is closed for the player
        flow.tap("iv_ysln_room_back");
        host.waitUntil(() -> flow.alertText().equals("确定退出房间吗？"), 1000);
        flow.alertTap("tv_core_alert_positive");
        host.waitUntil(() -> host.topName().equals(BattleFlow.HOME), 2000);
        flow.lastRequest("room/user/exit");
        // The owner's exit closes the room, so the remaining player's status request now answers
        // A1201.
        assertEquals("A1201", flow.call(BattleFlow.P2, "room/status", "roomId", roomId).get("statusCode").getAsString());
    }

    @Test
    public void playerJoinsByCodeAndIsKicked() throws Exception {
        // The roles are swapped here: P2 owns the room and the app joins it as a player.
        JsonObject room = flow.data(BattleFlow.P2, "room/online/create").getAsJsonObject("room");
        String pin = room.get("roomPinCode").getAsString();
        String roomId = room.get("roomId").getAsString();
        flow.openLobby();

        // a wrong code: the server's hint
        flow.tap("iv_join_room");
        // The wrong code is chosen so that it can never equal the real pin: a pin of 1111 gets
        // 2222, any other pin gets 1111.
        String wrong = pin.equals("1111") ? "2222" : "1111";
        flow.typeCode(wrong);
        flow.tap("tv_into_room_confirm");
        host.waitUntil(() -> host.output().contains("[toast] 房间不存在，请检查房间号"), 2000);
        flow.tap("iv_into_room_code_close");
        host.waitFor(600);

        // the right code: into the room as a player (ready, no start, no kick)
        flow.tap("iv_join_room");
        flow.typeCode(pin);
        flow.tap("tv_into_room_confirm");
        host.waitUntil(() -> host.topName().equals(BattleFlow.ROOM), 2000);
        host.waitFor(1100);
        assertFalse(host.isShown("tv_ysln_room_start"));
        assertFalse(host.isShown("iv_ysln_player1_kickout"));
        // A player sees the owner's seat labelled as owner in place of a ready state.
        assertEquals("房主", host.text("tv_ysln_room_owner_status_ready"));

        // ready, then not ready
        flow.tap("tv_ysln_room_ready");
        // The ready button's label toggles with the user's state, and the request that turned it
        // on carries userStatus=1.
        host.waitUntil(() -> host.text("tv_ysln_room_ready").equals("取消准备"), 2500);
        assertTrue(flow.served("room/user/status", "userStatus=1"));
        host.waitFor(600);
        flow.tap("tv_ysln_room_ready");
        host.waitUntil(() -> host.text("tv_ysln_room_ready").equals("准备"), 2500);

        // the owner kicks this user: back to the lobby with the notice
        flow.data(BattleFlow.P2, "room/user/kickout", "roomId", roomId, "userId", "10001");
        // The return to the lobby and the alert are checked in one wait, because the alert shows
        // on the lobby page.
        host.waitUntil(() -> host.topName().equals(BattleFlow.HOME) && flow.alertText().equals("房主已将您踢出房间"), 3000);
    }

    @Test
    public void refusedOrClosedRoomSendsThePlayerBack() throws Exception {
        // P2 owns the room, and the app joins it by the pin taken from this answer.
        JsonObject room = flow.data(BattleFlow.P2, "room/online/create").getAsJsonObject("room");
        String roomId = room.get("roomId").getAsString();
        flow.openLobby();
        joinByCode(room.get("roomPinCode").getAsString());
        // the same account sits down in another room (another phone): this one answers A1214
        flow.data("tok-10001-demo", "room/user/join", "roomPinCode",
                flow.data(BattleFlow.P3, "room/online/create").getAsJsonObject("room").get("roomPinCode").getAsString());
        // Once the app's own token has joined P3's room, the app's next request to the first room
        // is refused, and it goes back home with the refusal toast.
        host.waitUntil(() -> host.topName().equals(BattleFlow.HOME) && host.output().contains("[toast] 错误的端请求"), 3000);

        // The first room still exists, because only the player left it, so the same pin joins it
        // again.
        joinByCode(room.get("roomPinCode").getAsString());
        // Once the owner exits, the room is closed, and the player is sent home with the
        // closed-room alert instead of a toast.
        flow.data(BattleFlow.P2, "room/user/exit", "roomId", roomId);
        host.waitUntil(() -> host.topName().equals(BattleFlow.HOME) && flow.alertText().equals("由于房间已关闭，您已自动退出"), 3000);
    }

    /**
     * Opens the code dialog from the lobby, enters the pin and waits up to 2000 ms for the room
     * page to be on top; a refused code fails that wait.
     */
    private void joinByCode(String pin) throws Exception {
        flow.tap("iv_join_room");
        flow.typeCode(pin);
        flow.tap("tv_into_room_confirm");
        host.waitUntil(() -> host.topName().equals(BattleFlow.ROOM), 2000);
    }
}
