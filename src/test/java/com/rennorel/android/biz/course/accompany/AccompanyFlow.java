package com.rennorel.android.biz.course.accompany;

import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity;
import com.rennorel.host.Host;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * The shared part of the accompany tests: a signed-in user (the seeded user 10001 of
 * stubs/backend/data/users.json), the TV the Lebo stand-in finds, and the steps from the course
 * detail to the screen a test wants.
 */
class AccompanyFlow extends ExternalResource {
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
    final Host host = new Host(System.out);

    /** Signs the user in (the app's saved login), names the TV, starts the app. */
    @Override
    protected void before() throws Exception {
        System.setProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME, TV);
        Host.signedIn();
        host.start(null);
    }

    @Override
    protected void after() {
        host.stop();
        System.clearProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME);
    }

    /** The task list's tap on the accompany course: its detail, loaded. */
    void openDetail() throws Exception {
        YSBSCourseDetailActivity.start(host.top(), COURSE_ID, 7, 0);
        host.settle();
        host.waitUntil(() -> host.screenText().contains("客厅燃脂跟练") && host.screenText().contains("举手跟练"), 5000);
    }

    /** Start -> permissions -> video presigned and downloaded -> the cast screen lists the TV. */
    void startToCastScreen() throws Exception {
        host.tap("tv_ysbs_course_detail_start");
        host.waitUntil(() -> host.topName().equals(CAST), 10000);
        host.waitUntil(() -> host.screenText().contains(TV), 5000);
    }

    /** Cast screen -> mirror to the TV -> put pattern -> (skip after its time) -> course screen. */
    void castAndPlaceToCourse() throws Exception {
        host.tap(TV);
        host.waitUntil(() -> host.topName().equals(PUT_PATTERN), 3000);
        host.waitUntil(() -> host.isShown("tv_put_pattern_skip"), 16000);
        host.tap("tv_put_pattern_skip");
        host.waitUntil(() -> host.topName().equals(COURSE), 3000);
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
}
