/*
 * Two tests run offline battles end to end through the XJFlow rule. Both reach the room by deep
 * link, feed the camera the arms_up track and go through the put pattern. dance then waits in turn
 * for the countdown or dancing text, the dancing text, a score, the report page and the user's
 * name on it. The first test checks the TV's log and report, then the score shown against the one
 * sent, and goes back to the room. The second prepares again, lets the report's auto-prepare reach
 * the dance page once more and drops the TV's connection.
 */
package com.rennorel.android.biz.course.justdance.battle.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.TvServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * In the room, ready -> put pattern -> the dance page; the TV's battle status 2000
 * (countdown) then 3000 (dancing) by poll and push, its timeline (type 4) drives the local scoring
 * (YSXJRuleEngine on the camera's pose track), scores (type 1) and skeletons (type 2) go to the TV;
 * the end brings the report (dance/getReportModel): ranking, back to the room, prepare again
 * (postReady), the auto-prepare countdown; a dropped websocket returns to the guide page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class YSXJBattleTest {

    @Rule
    public final XJFlow flow = new XJFlow();
    private final Host host = flow.host;

    /** Joins, gets ready and dances one battle to its report. */
    private void danceOneBattle() throws Exception {
        flow.joinByDeepLink();
        host.waitUntil(() -> host.topName().equals(XJFlow.ROOM), 5000);
        flow.frames("arms_up.json");
        flow.readyToCourse();
        dance();
    }

    private void dance() throws Exception {
        // 2000 (countdown), then 3000 (dancing)
        host.waitUntil(() -> host.screenText().contains("舞蹈即将开始") || host.screenText().contains("跳舞中"), 5000);
        host.waitUntil(() -> host.screenText().contains("跳舞中"), 5000);
        host.waitUntil(() -> host.screenText().contains("得分"), 8000);
        // Up to 15 s for the battle to end and the report page to come up.
        host.waitUntil(() -> host.topName().equals(XJFlow.REPORT), 15000);
        host.waitUntil(() -> host.screenText().contains("舞动小白"), 5000);
    }

    @Test
    public void battleRunsToTheReportAndBackToTheRoom() throws Exception {
        flow.joinByDeepLink();
        host.waitUntil(() -> host.topName().equals(XJFlow.ROOM), 5000);
        flow.frames("arms_up.json");
        flow.readyToCourse();
        dance();
        assertTrue(host.tv.log.contains("battle status 2000 battle-1"));
        assertTrue(host.tv.log.contains("battle status 3000 battle-1"));
        // Scores and skeletons are matched on part of the line, as their log entries carry more
        // than the type and name.
        assertTrue(host.tv.log.stream().anyMatch(l -> l.contains("type 1 groove")));
        assertTrue(host.tv.log.stream().anyMatch(l -> l.contains("type 2 skeleton")));
        JsonObject row = host.tv.report().getAsJsonArray("courseReportList").get(0).getAsJsonObject();
        assertEquals("舞动小白", row.getAsJsonObject("user").get("userName").getAsString());
        // Each judged groove counts once as perfect, good or miss, so the three counts add up to
        // the track's grooves; five here.
        int grooves = row.getAsJsonObject("danceCompleteInfo").get("perfectCount").getAsInt()
                + row.getAsJsonObject("danceCompleteInfo").get("goodCount").getAsInt()
                + row.getAsJsonObject("danceCompleteInfo").get("missCount").getAsInt();
        assertEquals("every groove judged and sent", 5, grooves);
        // the ranking shows the score the phone sent
        host.waitUntil(() -> host.screenText().contains("1."), 3000);
        host.waitFor(5500);
        // The report's float score rounded up to the shown integer: 87.2 becomes "88", while 87.0
        // stays "87".
        String score = String.valueOf((int) Math.ceil(row.get("courseScore").getAsFloat()));
        assertTrue(host.screenText(), host.text("tv_user_score").equals(score));

        host.tap("tv_back_room");
        host.waitUntil(() -> host.topName().equals(XJFlow.ROOM), 5000);
        // Back in the room the user is shown as not ready until prepared again.
        host.waitUntil(() -> host.screenText().contains("未准备"), 5000);
    }

    @Test
    public void prepareAgainAutoPrepareAndDroppedSocket() throws Exception {
        danceOneBattle();
        // "always auto prepare": the first tick explains it; confirming turns it on
        host.tap("ll_always_auto_prepare");
        host.waitUntil(() -> host.screenText().contains("自动准备说明"), 3000);
        host.tap("我知道了");
        // prepare now: postReady, the dance page; the TV starts the next battle
        host.tap("tv_prepare_now");
        host.waitUntil(() -> host.topName().equals(XJFlow.COURSE), 5000);
        dance();
        // Battle ids rise per battle on the TV, so battle-2 shows that prepare now started a new
        // battle.
        assertTrue(host.tv.log.contains("battle status 3000 battle-2"));
        // this report counts down and prepares by itself
        host.waitUntil(() -> host.text("tv_prepare_now").startsWith("准备中("), 5000);
        host.waitUntil(() -> host.topName().equals(XJFlow.COURSE), 10000);
        // Either status is taken: the TV locks the room on ready and then moves to play, and the
        // check may come after either step.
        host.waitUntil(() -> host.tv.battleStatus() == TvServer.BATTLE_LOCK || host.tv.battleStatus() == TvServer.BATTLE_PLAY, 3000);

        // the TV goes away: back to the guide page, told so
        host.step("tvdrop");
        host.waitUntil(() -> host.topName().equals(XJFlow.GUIDE), 5000);
        host.waitUntil(() -> host.screenText().contains("已断开与电视的连接"), 3000);
    }
}
