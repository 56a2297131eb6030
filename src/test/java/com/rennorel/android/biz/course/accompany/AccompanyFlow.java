/*
 * A JUnit rule that signs the user in, starts the app in a Host with the TV's name set as the lebo
 * device-name system property, and walks the accompany course from its detail screen to the cast,
 * put-pattern and course screens. The steps build on each other and must run in order: openDetail,
 * startToCastScreen, castAndPlaceToCourse, then play, since each waits for the screen the previous
 * one leaves on top. The test shares this Host through the host field, and play keeps the last
 * track in mTrack so the camera is fed again only when the track changes.
 */
package com.rennorel.android.biz.course.accompany;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.rennorel.host.Host;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * The shared part of the accompany tests: a signed-in user (the seeded user 10001 of
 * stubs/backend/data/users.json), the TV the Lebo stand-in finds, and the steps from the course
 * detail to the screen a test wants.
 */
class AccompanyFlow extends ExternalResource {
    /**
     * The same string is set as the device name the SDK reports and tapped as text on the cast
     * screen, so the two always agree.
     */
    static final String TV = "客厅的电视";
    static final int COURSE_ID = 201;
    static final String DETAIL = "com.rennorel.android.biz.course.accompany.page.YSBSCourseDetailActivity";
    static final String CAST = "com.rennorel.android.biz.course.accompany.page.YSBSCastScreenActivity";
    static final String PUT_PATTERN = "com.rennorel.android.biz.course.accompany.page.YSBSPutPatternActivity";
    static final String COURSE = "com.rennorel.android.biz.course.accompany.page.YSBSCourseActivity";
    static final String REPORT = "com.rennorel.android.biz.course.accompany.page.YSBSCourseReportActivity";
    static final String TRACKS = "stubs/backend/data/tracks/";

    private String mTrack;
    final Host host = new Host(System.out);

    /** Signs the user in (the app's saved login), names the TV, starts the app. */
    @Override
    protected void before() throws Exception {
        // Set before host.start so the name is in place before the app can browse; after() clears
        // it so it does not carry into the next test in the same JVM.
        System.setProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME, TV);
        Host.signedIn();
        host.start(null);
    }

    @Override
    protected void after() {
        host.stop();
        System.clearProperty(LelinkSourceSDK.PROPERTY_DEVICE_NAME);
    }

    /** 减肥计划 > 训练档案 > 我的专属教练 > the 45-day schedule's accompany course: its detail, loaded. */
    void openDetail() throws Exception {
        for (String tap : new String[]{"减肥计划", "训练档案", "v_train_center_exclusive_teacher", "45天定制减肥计划", "客厅燃脂跟练"}) {
            host.waitUntil(() -> host.isShown(tap), 5000);
            host.step("tap " + tap);
        }
        host.waitUntil(() -> host.screenText().contains("举手跟练"), 5000);
        host.waitFor(500); // a start within 500 ms of the last tap is taken for a double tap and dropped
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
        // The skip control appears only after the put pattern's own time, hence the 16 s wait
        // against the 3 s screen changes around it.
        host.waitUntil(() -> host.isShown("tv_put_pattern_skip"), 16000);
        host.tap("tv_put_pattern_skip");
        host.waitUntil(() -> host.topName().equals(COURSE), 3000);
    }

    /** The course video plays from {@code fromMs} up to {@code toMs}, the camera delivering the track. */
    void play(String track, int fromMs, int toMs) throws Exception {
        if (!track.equals(mTrack)) {
            host.frames(new File(TRACKS + track));
            mTrack = track;
        }
        // Time passes only by waiting: play(track, 0, 2000) waits 2000 ms of the app's run.
        host.waitFor(toMs - fromMs);
    }
}
