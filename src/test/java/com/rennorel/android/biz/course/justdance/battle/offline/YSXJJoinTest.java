package com.rennorel.android.biz.course.justdance.battle.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennorel.android.biz.course.justdance.battle.offline.state.YSXJServerStateManager;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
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

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joining a TV room, from a deep link (MiddleActivity -> YSXJIntoRoomDialogFragment) or a
 * scanned QR code; dance/getRoomStatus answers can-join (the room page, websocket up), full (1004)
 * or locked (1005), each shown as its code says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class YSXJJoinTest {

    @Rule
    public final XJFlow flow = new XJFlow();
    private final Host host = flow.host;

    @Test
    public void deepLinkJoinsTheRoom() throws Exception {
        // a link naming a TV outside this network: no offer to join, the login token stays here
        DeeplinkManager.setImmediate();
        host.link("https://lkme.example/tv?channel=tv_room&source=xj&ip=tv.example.org&port=9527");
        host.waitFor(1000);
        assertFalse(host.isShown("tv_alert_into_room_confirm"));
        flow.joinByDeepLink();
        host.waitUntil(() -> host.topName().equals(XJFlow.ROOM), 5000);
        host.waitUntil(() -> host.screenText().contains("已连接电视"), 5000);
        host.waitUntil(() -> host.screenText().contains("舞动小白（我）"), 5000);
        assertEquals(90001, YSXJServerStateManager.getInstance().getWebSocketState());
        assertEquals(1, host.tv.playerCount());
        assertTrue(host.tv.log.contains("ws open token=" + XJFlow.TOKEN));
    }

    @Test
    public void scannedCodeJoinsOrShowsWhyNot() throws Exception {
        flow.openScanPage();
        // not the TV's code
        flow.showCode("https://example.org/hello");
        host.waitUntil(() -> host.screenText().contains("扫描二维码失败"), 3000);
        host.tap("我知道了");
        // a TV address outside this network: the login token is not sent there
        flow.showCode("http://tv.example.org:9527/join?ip=tv.example.org&port=9527");
        host.waitUntil(() -> host.screenText().contains("扫描二维码失败"), 3000);
        host.tap("我知道了");

        // the room is full: four other phones are in it
        for (int i = 1; i <= TvServer.MAX_PLAYERS; i++) {
            flow.tvPost("dance/postUserInfo", form("token", "other-" + i, "userName", "舞者" + i));
        }
        flow.showCode(host.tv.qrText());
        host.waitUntil(() -> host.screenText().contains("加入失败，房间人数已满"), 5000);
        host.tap("我知道了");
        assertEquals(XJFlow.SCAN, host.topName());
    }

    @Test
    public void lockedRoomIsShownOnTheGuidePage() throws Exception {
        // another phone is alone in the room and ready: the TV starts its battle (locked)
        flow.tvPost("dance/postUserInfo", form("token", "other-1", "userName", "舞者1"));
        flow.tvPost("dance/postReady", form("token", "other-1"));
        assertEquals(TvServer.BATTLE_LOCK, host.tv.battleStatus());
        flow.joinByDeepLink();
        host.waitUntil(() -> host.topName().equals(XJFlow.GUIDE), 5000);
        host.waitUntil(() -> host.screenText().contains("舞蹈已经开始，不能加入房间"), 5000);
    }

    static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
