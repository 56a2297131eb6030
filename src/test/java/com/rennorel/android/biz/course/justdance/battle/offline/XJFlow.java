/*
 * A JUnit rule for the offline battle tests: before each test it signs the user in, starts the
 * app, shortens the TV's countdown and waits for MainActivity; after it, it ends the course
 * service's course and then stops the host. Tests reach the room either by joinByDeepLink or by
 * openScanPage followed by showCode, then call frames and readyToCourse to reach the dance page.
 * tvPost lets a test act as another phone by posting forms straight to the TV server on its local
 * port.
 */
package com.rennorel.android.biz.course.justdance.battle.offline;

import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
import com.rennorel.host.Host;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The shared part of the offline battle tests: a signed-in user (seeded user 10001), the host's
 * stand-in TV, and the steps from the app's start into the TV room.
 */
class XJFlow extends ExternalResource {
    static final String PAGE = "com.rennorel.android.biz.course.justdance.battle.offline.page.";
    static final String GUIDE = PAGE + "YSXJGuideActivity";
    static final String SCAN = PAGE + "YSXJScanQRCodeActivity";
    static final String ROOM = PAGE + "YSXJRoomActivity";
    static final String PUT_PATTERN = PAGE + "YSXJPutPatternActivity";
    static final String COURSE = PAGE + "YSXJCourseActivity";
    static final String REPORT = PAGE + "YSXJReportActivity";
    static final String MAIN = "com.rennorel.android.biz.main.MainActivity";
    /**
     * The signed-in user's token, which tests look for in the TV's log to tell this app's requests
     * from other phones'.
     */
    static final String TOKEN = "tok-10001-demo";
    static final String TRACKS = "stubs/backend/data/tracks/";

    final Host host = new Host(System.out);
    private final OkHttpClient mHttp = new OkHttpClient();

    /** Signs the user in (the app's saved login), starts the app; a shorter countdown of the TV. */
    @Override
    protected void before() throws Exception {
        Host.signedIn();
        host.start(null);
        // Set once the host has started and before any room is joined, so every battle of the test
        // counts down 2500 ms.
        host.tv.countdownMs = 2500;
        host.waitUntil(() -> host.topName().equals(MAIN), 10000);
    }

    @Override
    protected void after() {
        // Ends the course service's course while the host still runs, before stop() tears it down.
        YSXJCourseService.getInstance().exitCourse();
        host.stop();
    }

    /** The TV's deep link arrives (LinkedME): the dance home asks to join; the user confirms. */
    void joinByDeepLink() throws Exception {
        // the link brings the app forward: MainActivity.onResume lets LinkedME hand links over (the
        // SDK init runs on a worker thread and may have come after the first onResume)
        DeeplinkManager.setImmediate();
        host.link(host.tv.deepLink());
        host.settle();
        host.waitUntil(() -> host.isShown("tv_alert_into_room_confirm"), 5000);
        host.tap("tv_alert_into_room_confirm");
    }

    /** The dance home's H5 entry (xjJoinPage): the guide page, then the scan page. */
    void openScanPage() throws Exception {
        // The condition calls the H5 entry and always answers true, so the wait ends after its
        // first call.
        host.waitUntil(() -> { host.js("xjJoinPage", "{}"); return true; }, 5000);
        host.settle();
        host.waitUntil(() -> host.topName().equals(GUIDE), 5000);
        host.tap("tv_ysxj_guide_scan");
        host.waitUntil(() -> host.topName().equals(SCAN), 5000);
    }

    void showCode(String text) throws Exception {
        host.step("qr " + text);
        host.waitFor(400);
    }

    /** In the room: ready -> put pattern -> "done" (after its skip time) -> the dance page. */
    void readyToCourse() throws Exception {
        host.tap("tv_ysxj_room_ready");
        host.waitUntil(() -> host.topName().equals(PUT_PATTERN), 5000);
        // 20 s covers the put pattern's skip time before its done control appears.
        host.waitUntil(() -> host.isShown("tv_ysxj_put_pattern_done"), 20000);
        host.tap("tv_ysxj_put_pattern_done");
        host.waitUntil(() -> host.topName().equals(COURSE), 5000);
    }

    void frames(String track) throws Exception {
        host.frames(new File(TRACKS + track));
    }

    /** Another phone (its own token) asks the TV, as YSXJRequest would. */
    String tvPost(String path, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        form.forEach(body::add);
        try (Response r = mHttp.newCall(new Request.Builder().url("http://127.0.0.1:" + host.tv.port() + "/" + path)
                .post(body.build()).build()).execute()) {
            return r.body().string();
        }
    }
}
