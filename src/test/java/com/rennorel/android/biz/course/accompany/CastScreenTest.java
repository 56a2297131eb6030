/*
 * Runs one test through the AccompanyFlow rule, which starts and stops the app around it, and
 * drives the cast path twice. First the lebo mirror property is set to fail for a single tap, and
 * the refusal is checked on screen, as a toast and in the SDK's mirroring state. Then the property
 * is cleared and the same tap mirrors and goes on to the course. The test then plays a track so
 * the course's sound reaches the SDK as PCM, and leaves the course through its menu to see the
 * mirror end.
 */
package com.rennorel.android.biz.course.accompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.rennorel.android.common.BizCache;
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
 * Casting to a TV: the cast screen browses (the Lebo stand-in finds the TV named by
 * lebo.device.name), a mirror the TV refuses shows its message, a mirror to the TV goes on to the
 * course, whose video sound is sent to the TV as PCM (startPCMData / updatePCMData), and leaving
 * the course stops the mirror.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CastScreenTest {

    @Rule
    public final AccompanyFlow flow = new AccompanyFlow();
    /**
     * The same Host the rule starts in before(), so taps and waits here act on the running app.
     */
    private final Host host = flow.host;

    @Test
    public void failedMirrorShowsItsMessageThenMirrorAndPcmReachTheTv() throws Exception {
        flow.openDetail();
        flow.startToCastScreen();
        assertEquals(AccompanyFlow.CAST, host.topName());

        // the TV refuses the mirror (-Dlebo.mirror=fail): the mirror fails with the SDK's reason
        System.setProperty(LelinkSourceSDK.PROPERTY_MIRROR, "fail");
        host.tap(AccompanyFlow.TV);
        host.settle();
        // Cleared only after settle has let the failed mirror finish, so the later tap in
        // castAndPlaceToCourse meets no refusal.
        System.clearProperty(LelinkSourceSDK.PROPERTY_MIRROR);
        assertEquals(AccompanyFlow.CAST, host.topName());
        assertTrue(host.screenText(), host.screenText().contains("镜像权限拒绝"));
        assertTrue(host.output().contains("[toast] 镜像权限拒绝"));
        assertFalse(LelinkSourceSDK.getInstance().isMirroring());

        // mirroring again goes on to the course
        host.waitFor(600);
        flow.castAndPlaceToCourse();
        assertTrue(LelinkSourceSDK.getInstance().isMirroring());
        assertEquals(AccompanyFlow.TV, LelinkSourceSDK.getInstance().getMirrorDeviceName());
        assertTrue(BizCache.getInstance().isLeboMirror());

        // the course video's sound track (8000 Hz in its file) is read and sent to the TV
        flow.play("arms_down.json", 0, 2000);
        // The byte count is polled for up to 3 s rather than read once, since the sound is sent
        // while the video plays.
        host.waitUntil(() -> LelinkSourceSDK.getInstance().getPCMBytes() > 0, 3000);
        assertEquals(8000, LelinkSourceSDK.getInstance().getLastSampleRate());

        // leaving mid-way stops the mirror
        // a new dialog's window shows with the next frames: the user taps on once it is there
        host.tap("view_course_effect_container");
        host.waitFor(100);
        host.tap("tv_more_exit");
        host.waitFor(100);
        host.tap("结束并退出");
        host.settle();
        assertFalse(LelinkSourceSDK.getInstance().isMirroring());
    }
}
