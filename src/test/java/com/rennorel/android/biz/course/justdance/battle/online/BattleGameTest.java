/*
 * One long test plays two online games through the BattleFlow rule: the app creates a room, the P2
 * token joins and gets ready, and startGame feeds the camera a track and taps start. The first
 * game, on a matching track, checks P2's live score on the dance page, the app's own live reports,
 * its complete request, the ranking, sharing and the way back to the room. The second game, on an
 * empty track, checks a zero score with every groove missed. reported and number read scores out
 * of the backend's request log lines.
 */
package com.rennorel.android.biz.course.justdance.battle.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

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

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Online battles: the owner starts the game with a ready player; the dance page
 * plays the dance, scores the camera's poses locally (YSLNRuleEngine: a matching track scores, an
 * empty one misses every groove), reports every 5 s and shows the other player's score; at the end
 * the report posts course/dance/complete, waits for the game to finish (the other player completes
 * too) and shows the ranking of game/report, whose picture is shared; closing it goes back to the
 * room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BattleGameTest {

    @Rule
    public final BattleFlow flow = new BattleFlow();
    private final Host host = flow.host;

    @Test
    public void battleFromStartToReportAndBackToTheRoom() throws Exception {
        // the user allowed the camera before (a solo dance asks for it); the battle page asks for none itself
        shadowOf(host.application()).grantPermissions(Manifest.permission.CAMERA);
        String pin = flow.createRoom();
        JsonObject room = flow.data(BattleFlow.P2, "room/user/join", "roomPinCode", pin).getAsJsonObject("room");
        String roomId = room.get("roomId").getAsString();
        String gameId = startGame(roomId, "arms_up.json");

        // the other player dances too: its live score shows on the dance page
        flow.data(BattleFlow.P2, "game/user/report", "roomId", roomId, "gameId", gameId, "courseScore", "321", "ts", "3");
        // (?s) lets .* cross the lines of screenText, so the match finds a player score view, one
        // word, then "321" anywhere on the screen.
        host.waitUntil(() -> host.topName().equals(BattleFlow.COURSE)
                && host.screenText().matches("(?s).*tv_ysln_player\\d_score \\w+ \"321\".*"), 15000);
        // Up to 60 s for the whole dance to play out.
        host.waitUntil(() -> host.topName().equals(BattleFlow.REPORT), 60000);
        // the camera's poses matched grooves (YSLNRuleEngine): the live reports carry the own score
        assertTrue(reported(gameId) > 0);

        // the dance ended: the report posts the result and waits for the others
        host.waitUntil(() -> flow.served("course/dance/complete", "gameId=" + gameId), 3000);
        assertTrue(number(flow.lastRequest("course/dance/complete"), "courseScore") > 0);
        assertTrue(host.isShown("wsv_anim"));
        // P2 completes too, with isFinished true, before the app's game/report request is awaited
        // below.
        flow.data(BattleFlow.P2, "course/dance/complete", "courseId", "2001", "gameId", gameId, "courseScore", "321",
                "caloriesConsumed", "2", "courseCompleteTime", "12", "isFinished", "true",
                "danceCompleteInfo", "{\"perfectCount\":2,\"playerColor\":\"3DA5FF\"}");
        host.waitUntil(() -> flow.served("game/report", "courseReportId="), 8000);
        host.waitUntil(() -> host.screenText().contains("跳跳糖") && host.screenText().contains("舞动小白"), 3000);
        // The app's rank is first or second of the two players: "1ST" or "2ND".
        assertTrue(host.text("tv_dance_rank"), host.text("tv_dance_rank").matches("[12](ST|ND)"));

        // share: the result picture is saved to the gallery
        flow.tap("iv_share");
        host.waitFor(1600);
        flow.tap("iv_share_saveimg");
        host.waitUntil(() -> host.output().contains("[toast] 保存成功"), 2000);

        // back to the room, waiting again
        flow.tap("v_cast_screen_close");
        host.waitUntil(() -> host.topName().equals(BattleFlow.ROOM), 3000);
        host.waitUntil(() -> host.text("tv_ysln_room_pin_code").equals("房间号 " + pin), 2000);

        // a second game with nobody in front of the camera: every groove is a miss, the score stays 0
        String second = startGame(roomId, "no_body.json");
        host.waitUntil(() -> flow.served("course/dance/complete", "gameId=" + second), 60000);
        String complete = flow.lastRequest("course/dance/complete");
        assertTrue(complete, number(complete, "courseScore") == 0 && complete.contains("\"missCount\":5"));
        // A delta of 0 needs at least one live report with every one at 0; with no report,
        // reported answers -1 and this fails.
        assertEquals(0, reported(second), 0);
    }

    /** The player gets ready, the owner starts with the camera showing {@code track}; answers the game id. */
    private String startGame(String roomId, String track) throws Exception {
        // userStatus 1 readies P2, which lets the owner's start button enable.
        flow.data(BattleFlow.P2, "room/user/status", "roomId", roomId, "userStatus", "1");
        host.waitUntil(() -> host.find("tv_ysln_room_start").isEnabled(), 2500);
        // Frames are set before the tap so the dance page has the track from its start.
        host.frames(new File("stubs/backend/data/tracks/" + track));
        flow.tap("tv_ysln_room_start");
        host.waitUntil(() -> host.topName().equals(BattleFlow.COURSE), 3000);
        // The game id is read as P2 sees the room after the start.
        return flow.data(BattleFlow.P2, "room/status", "roomId", roomId).getAsJsonObject("room").get("gameId").getAsString();
    }

    /** The highest score the app reported live (game/user/report) in this game. */
    private double reported(String gameId) {
        // -1 tells "no report" apart from a reported 0.
        double max = -1;
        synchronized (host.backend.log) {
            for (String line : host.backend.log) {
                // Only this app's token counts; gameId is compared as a number, and a line without
                // one gives NaN, which never matches.
                if (line.contains(" game/user/report ") && line.contains("token=tok-10001-demo")
                        && number(line, "gameId") == Integer.parseInt(gameId)) {
                    max = Math.max(max, number(line, "courseScore"));
                }
            }
        }
        return max;
    }

    private static double number(String request, String field) {
        // The field must follow '{' or a space and be followed by '='; "... courseScore=87.5, ..."
        // gives 87.5, and a missing field gives NaN, against which every comparison is false.
        Matcher m = Pattern.compile("[{ ]" + field + "=([-0-9.E]+)").matcher(request);
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }
}
