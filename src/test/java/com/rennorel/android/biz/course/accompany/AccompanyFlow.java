package com.rennorel.android.biz.course.accompany;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PoseTrack;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The shared part of the accompany tests: a signed-in user (the seeded user 10001 of
 * stubs/backend/data/users.json), the TV the Lebo stand-in finds, and the steps from the course
 * detail to the screen a test wants.
 */
class AccompanyFlow {
    static final String TV = "客厅的电视";
    static final int COURSE_ID = 201;
    static final String DETAIL = "com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity";
    static final String CAST = "com.rennorel.android.biz.course.accompany.page.YSBSCastScreenActivity";
    static final String PUT_PATTERN = "com.rennorel.android.biz.course.accompany.page.YSBSPutPatternActivity";
    static final String COURSE = "com.rennorel.android.biz.course.accompany.page.YSBSCourseActivity";
    static final String REPORT = "com.rennorel.android.biz.course.accompany.page.YSBSCourseReportActivity";
    static final String TRACKS = "stubs/backend/data/tracks/";
    /** The seeded course video's length (course 201: courseDuration 24 s). */
    static final int VIDEO_MS = 24000;

    private String mTrack;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final Host host = new Host(new PrintStream(new TeeStream(log), true, StandardCharsets.UTF_8));

    /** Signs the user in (the app's saved login), names the TV, starts the app. */
    void start() throws Exception {
        System.setProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME, TV);
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.rennorel.android-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        Files.write(dir.resolve("RennoRel.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"login_token\">tok-10001-demo</string>\n"
                + "    <string name=\"login_user_id\">10001</string>\n"
                + "    <string name=\"login_user_name\">舞动小白</string>\n"
                + "    <int name=\"login_gender\" value=\"2\" />\n"
                + "    <int name=\"login_age\" value=\"28\" />\n"
                + "    <string name=\"login_height\">165.0</string>\n"
                + "    <string name=\"login_weight\">55.0</string>\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));
        host.start(null);
    }

    void stop() {
        host.stop();
        CameraView.deliverPoseTrack(null);
        System.clearProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME);
    }

    /** The task list's tap on the accompany course: its detail, loaded. */
    void openDetail() throws Exception {
        YSBSCourseDetailActivity.start(host.top(), COURSE_ID, 7, 0);
        host.settle();
        waitUntil(() -> screen().contains("客厅燃脂跟练") && screen().contains("举手跟练"), 5000);
    }

    /** Start -> permissions -> video presigned and downloaded -> the cast screen lists the TV. */
    void startToCastScreen() throws Exception {
        host.tap("tv_ysbs_course_detail_start");
        waitUntil(() -> top().equals(CAST), 10000);
        waitUntil(() -> screen().contains(TV), 5000);
    }

    /** Cast screen -> mirror to the TV -> put pattern -> (skip after its time) -> course screen. */
    void castAndPlaceToCourse() throws Exception {
        host.tap(TV);
        waitUntil(() -> top().equals(PUT_PATTERN), 3000);
        waitUntil(() -> isShown("tv_put_pattern_skip"), 16000);
        host.tap("tv_put_pattern_skip");
        waitUntil(() -> top().equals(COURSE), 3000);
    }

    /** The course video's clock: it plays up to {@code toMs}, the camera delivering the track. */
    void play(String track, int fromMs, int toMs) throws Exception {
        if (!track.equals(mTrack)) {
            host.frames(new File(TRACKS + track));
            mTrack = track;
        }
        VideoView video = (VideoView) host.find("fullScreenVideoView");
        shadowOf(video).setDuration(VIDEO_MS); // the player knows the length of the file it plays
        for (int t = fromMs; t <= toMs; t += 100) {
            video.seekTo(t);
            host.waitFor(100);
        }
    }

    /** The course video reaches its end. */
    void videoEnds() {
        VideoView video = (VideoView) host.find("fullScreenVideoView");
        shadowOf(video).setDuration(VIDEO_MS);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.settle();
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
    static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream mCopy;

        TeeStream(java.io.OutputStream copy) {
            mCopy = copy;
        }

        @Override
        public void write(int b) throws java.io.IOException {
            mCopy.write(b);
            System.out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            mCopy.write(b, off, len);
            System.out.write(b, off, len);
        }
    }

    static ViewGroup root(Activity a) {
        return (ViewGroup) a.getWindow().getDecorView();
    }
}
