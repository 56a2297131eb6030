package com.rennorel.android.biz.course.justdance.battle.offline;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.microquation.linkedme.android.LinkedME;
import com.otaliastudios.cameraview.CameraView;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.thirdparty.deeplink.DeeplinkManager;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.TvServer;

import org.robolectric.RuntimeEnvironment;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The shared part of the offline battle tests: a signed-in user (seeded user 10001), the stand-in
 * TV on its own port, the phone on Wi-Fi, and the steps from the app's start into the TV room.
 */
class XJFlow {
    static final String PAGE = "com.rennorel.android.biz.course.justdance.battle.offline.page.";
    static final String GUIDE = PAGE + "YSXJGuideActivity";
    static final String SCAN = PAGE + "YSXJScanQRCodeActivity";
    static final String ROOM = PAGE + "YSXJRoomActivity";
    static final String PUT_PATTERN = PAGE + "YSXJPutPatternActivity";
    static final String COURSE = PAGE + "YSXJCourseActivity";
    static final String REPORT = PAGE + "YSXJReportActivity";
    static final String MAIN = "com.rennorel.android.biz.main.MainActivity";
    static final String TOKEN = "tok-10001-demo";
    static final String TRACKS = "stubs/backend/data/tracks/";

    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final Host host = new Host(new PrintStream(new Tee(log), true, StandardCharsets.UTF_8));
    final TvServer tv = new TvServer();
    private final OkHttpClient mHttp = new OkHttpClient();

    /** Signs the user in (the app's saved login), starts the TV, puts the phone on Wi-Fi, starts the app. */
    void start() throws Exception {
        clearProcessState();
        tv.countdownMs = 2500;
        tv.start();
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.rennorel.android-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        Files.write(dir.resolve("RennoRel.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"login_token\">" + TOKEN + "</string>\n"
                + "    <string name=\"login_user_id\">10001</string>\n"
                + "    <string name=\"login_user_name\">舞动小白</string>\n"
                + "    <int name=\"login_gender\" value=\"2\" />\n"
                + "    <int name=\"login_age\" value=\"28\" />\n"
                + "    <string name=\"login_height\">165.0</string>\n"
                + "    <string name=\"login_weight\">55.0</string>\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));
        host.start(null);
        // the LinkedME stand-in is made once per process (a static): it must start this test's screens
        if (LinkedME.getInstance() != null) {
            ReflectionHelpers.setField(LinkedME.getInstance(), "mContext", RuntimeEnvironment.getApplication());
        }
        waitUntil(() -> top().equals(MAIN), 10000);
    }

    void stop() {
        YSXJCourseService.getInstance().exitCourse();
        host.stop();
        tv.stop();
        CameraView.deliverPoseTrack(null);
        CameraView.CODE_IN_VIEW.set(null);
        clearProcessState();
    }

    /**
     * Robolectric keeps static state between tests (one sandbox): the screens of an earlier test
     * stay registered on the event bus (and would take its sticky events). Start each test as a
     * fresh process would.
     */
    static void clearProcessState() {
        EventBus bus = EventBus.getDefault();
        Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            bus.unregister(subscriber);
        }
        bus.removeAllStickyEvents();
    }

    /** The TV's deep link arrives (LinkedME): the dance home asks to join; the user confirms. */
    void joinByDeepLink() throws Exception {
        // the link brings the app forward: MainActivity.onResume lets LinkedME hand links over (the
        // SDK init runs on a worker thread and may have come after the first onResume)
        DeeplinkManager.setImmediate();
        host.link(tv.deepLink());
        host.settle();
        waitUntil(() -> isShown("tv_alert_into_room_confirm"), 5000);
        host.tap("tv_alert_into_room_confirm");
    }

    /** The dance home's H5 entry (xjJoinPage): the guide page, then the scan page. */
    void openScanPage() throws Exception {
        waitUntil(() -> { try { host.js("xjJoinPage", "{}"); return true; } catch (IllegalStateException e) { return false; } }, 5000);
        host.settle();
        waitUntil(() -> top().equals(GUIDE), 5000);
        host.tap("tv_ysxj_guide_scan");
        waitUntil(() -> top().equals(SCAN), 5000);
    }

    void showCode(String text) throws Exception {
        CameraView.CODE_IN_VIEW.set(text);
        host.waitFor(400);
    }

    /** In the room: ready -> put pattern -> "done" (after its skip time) -> the dance page. */
    void readyToCourse() throws Exception {
        host.tap("tv_ysxj_room_ready");
        waitUntil(() -> top().equals(PUT_PATTERN), 5000);
        waitUntil(() -> isShown("tv_ysxj_put_pattern_done"), 20000);
        host.tap("tv_ysxj_put_pattern_done");
        waitUntil(() -> top().equals(COURSE), 5000);
    }

    void frames(String track) throws Exception {
        host.frames(new File(TRACKS + track));
    }

    /** Another phone (its own token) asks the TV, as YSXJRequest would. */
    String tvPost(String path, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        form.forEach(body::add);
        try (Response r = mHttp.newCall(new Request.Builder().url("http://127.0.0.1:" + tv.port() + "/" + path)
                .post(body.build()).build()).execute()) {
            return r.body().string();
        }
    }

    String top() {
        Activity top = host.top();
        return top == null ? "" : top.getClass().getName();
    }

    String screen() {
        return host.screenText();
    }

    String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    boolean isShown(String id) {
        try {
            View v = host.find(id);
            return v.isShown();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    String output() {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitUntil(Check check, long maxMs) throws Exception {
        for (long waited = 0; waited <= maxMs; waited += 50) {
            if (check.ok()) {
                return;
            }
            host.waitFor(50);
        }
        throw new AssertionError("not reached in " + maxMs + " ms; top " + top() + "\n" + screen());
    }

    /** Prints the run as HostRun would and keeps it for the assertions. */
    static class Tee extends java.io.OutputStream {
        private final java.io.OutputStream mCopy;

        Tee(java.io.OutputStream copy) {
            mCopy = copy;
        }

        @Override
        public void write(int b) throws IOException {
            mCopy.write(b);
            System.out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mCopy.write(b, off, len);
            System.out.write(b, off, len);
        }
    }
}
