package com.rennorel.android.biz.course.justdance.battle.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.TvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Jobs 2 and 3: in the room, ready -> put pattern -> the dance page; the TV's battle status 2000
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

    private final XJFlow flow = new XJFlow();

    @Before
    public void setUp() throws Exception {
        flow.start();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    /** Joins, gets ready and dances one battle to its report. */
    private void danceOneBattle() throws Exception {
        flow.joinByDeepLink();
        flow.waitUntil(() -> flow.top().equals(XJFlow.ROOM), 5000);
        flow.frames("arms_up.json");
        flow.readyToCourse();
        dance();
    }

    private void dance() throws Exception {
        // 2000 (countdown), then 3000 (dancing)
        flow.waitUntil(() -> flow.screen().contains("舞蹈即将开始") || flow.screen().contains("跳舞中"), 5000);
        flow.waitUntil(() -> flow.screen().contains("跳舞中"), 5000);
        flow.waitUntil(() -> flow.screen().contains("得分"), 8000);
        flow.waitUntil(() -> flow.top().equals(XJFlow.REPORT), 15000);
        flow.waitUntil(() -> flow.screen().contains("舞动小白"), 5000);
    }

    @Test
    public void battleRunsToTheReportAndBackToTheRoom() throws Exception {
        flow.joinByDeepLink();
        flow.waitUntil(() -> flow.top().equals(XJFlow.ROOM), 5000);
        flow.frames("arms_up.json");
        flow.readyToCourse();
        dance();
        assertTrue(flow.tv.log.contains("battle status 2000 battle-1"));
        assertTrue(flow.tv.log.contains("battle status 3000 battle-1"));
        assertTrue(flow.tv.log.stream().anyMatch(l -> l.contains("type 1 groove")));
        assertTrue(flow.tv.log.stream().anyMatch(l -> l.contains("type 2 skeleton")));
        JsonObject row = flow.tv.report().getAsJsonArray("courseReportList").get(0).getAsJsonObject();
        assertEquals("舞动小白", row.getAsJsonObject("user").get("userName").getAsString());
        int grooves = row.getAsJsonObject("danceCompleteInfo").get("perfectCount").getAsInt()
                + row.getAsJsonObject("danceCompleteInfo").get("goodCount").getAsInt()
                + row.getAsJsonObject("danceCompleteInfo").get("missCount").getAsInt();
        assertEquals("every groove judged and sent", 5, grooves);
        // the ranking shows the score the phone sent
        flow.waitUntil(() -> flow.screen().contains("1."), 3000);
        flow.host.waitFor(5500);
        String score = String.valueOf((int) Math.ceil(row.get("courseScore").getAsFloat()));
        assertTrue(flow.screen(), flow.text("tv_user_score").equals(score));

        flow.host.tap("tv_back_room");
        flow.waitUntil(() -> flow.top().equals(XJFlow.ROOM), 5000);
        flow.waitUntil(() -> flow.screen().contains("未准备"), 5000);
    }

    @Test
    public void prepareAgainAutoPrepareAndDroppedSocket() throws Exception {
        danceOneBattle();
        // "always auto prepare": the first tick explains it; confirming turns it on
        flow.host.tap("ll_always_auto_prepare");
        flow.waitUntil(() -> flow.screen().contains("自动准备说明"), 3000);
        flow.host.tap("我知道了");
        // prepare now: postReady, the dance page; the TV starts the next battle
        flow.host.tap("tv_prepare_now");
        flow.waitUntil(() -> flow.top().equals(XJFlow.COURSE), 5000);
        dance();
        assertTrue(flow.tv.log.contains("battle status 3000 battle-2"));
        // this report counts down and prepares by itself
        flow.waitUntil(() -> flow.text("tv_prepare_now").startsWith("准备中("), 5000);
        flow.waitUntil(() -> flow.top().equals(XJFlow.COURSE), 10000);
        flow.waitUntil(() -> flow.tv.battleStatus() == TvServer.BATTLE_LOCK || flow.tv.battleStatus() == TvServer.BATTLE_PLAY, 3000);

        // the TV goes away: back to the guide page, told so
        flow.tv.dropConnections();
        flow.waitUntil(() -> flow.top().equals(XJFlow.GUIDE), 5000);
        flow.waitUntil(() -> flow.screen().contains("已断开与电视的连接"), 3000);
    }
}
