/*
 * Robolectric tests that start the app in a Host backed by a stub server, then drive real app
 * classes: login state at startup, BizRequest's common fields and its error handling, Robust
 * remote config, file and object-storage transfers, and exercise recovery snapshots. Each test
 * builds a fresh host through start or startLoggedIn, and tearDown stops it and clears the phone
 * property. The looper is paused, so asynchronous work advances only while host.waitFor runs,
 * which is what await does in a polling loop. Process-wide state survives between tests, so the
 * methods run in name order.
 */
package com.rennorel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.biz.me.UploadFilePathModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.PreSignUrlUtil;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.components.exercise.ExerciseDataLogger;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.download.CloudDownLoadListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.download.model.CloudTokenModel;
import com.rennorel.android.download.upload.CloudUploadListener;
import com.rennorel.android.download.upload.CloudUploadManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizHttpConstants;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.robust.Robust;
import com.rennorel.host.Host;
import com.rennorel.stub.backend.InfraEndpoints;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The infrastructure jobs, each through the app's own code in the host: the start logged out and logged in, the
 * HTTP facade, remote config, downloads/uploads and exercise recovery. The app keeps process-wide state (SDK init,
 * Robust), so the tests run in name order: the logged-out start comes first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Host.QUALIFIERS)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfraJobsTest {

    /**
     * This is the token expected among the common fields of a signed-in request in job2.
     */
    private static final String TOKEN = "tok-10001-demo";
    /**
     * Fixtures for the download and presign checks in job4 are stored in this bucket.
     */
    private static final String BUCKET = "rennorel-course";

    private Host host;

    @After
    public void tearDown() {
        // The property is cleared so that job1a's empty phone number does not carry over into
        // later tests in the same JVM.
        System.clearProperty(PhoneNumberAuthHelper.PROPERTY_PHONE);
        if (host != null) {
            // A test that fails before start leaves host null, so the null check keeps tearDown
            // from throwing.
            host.stop();
        }
    }

    private void start() throws Exception {
        host = new Host(System.out);
        host.start(null);
        // The paused looper runs startup work only while this waits.
        host.waitFor(1500);
    }

    /** A start of user 10001, signed in before. */
    private void startLoggedIn() throws Exception {
        Host.signedIn();
        start();
    }

    /**
     * Polls at most 300 times, 50 each, so about 15 seconds of host time. It then asserts once
     * more, so a timeout fails with the given message.
     */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            host.waitFor(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static <T> RequestListener<T> into(AtomicReference<Object> result) {
        // Success and failure both go into the same reference. Callers wait for a non-null value
        // and then check its type, as job2 does with a Throwable.
        return new RequestListener<T>() {
            @Override
            public void onResponse(T t) {
                result.set(t);
            }

            @Override
            public void onFailure(Throwable throwable) {
                result.set(throwable);
            }
        };
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so each size gives the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Job 1a: a start without login (no SIM, so no one-click sign-in) creates the app but starts no SDK. */
    @Test
    public void job1a_startLoggedOut() throws Exception {
        // An empty phone number makes one-click sign-in impossible, so the app stays logged out.
        System.setProperty(PhoneNumberAuthHelper.PROPERTY_PHONE, "");
        start();
        assertSame(host.application(), BizApplication.getInstance());
        assertFalse(LoginController.isLogin());
        // The extra wait shows that SDK init does not arrive later on its own.
        host.waitFor(1000);
        assertFalse(BizApplication.isThirdPartySDKInitComplete());
        // Robust has no context, because the login-only services were never started.
        assertTrue(Robust.getInstance().isContextIllegal());
    }

    /** Job 1b: a start while logged in completes the third-party SDK init in the background. */
    @Test
    public void job1b_startLoggedIn() throws Exception {
        startLoggedIn();
        assertSame(host.application(), BizApplication.getInstance());
        await("third-party SDKs initialised", BizApplication::isThirdPartySDKInitComplete);
        String session = SPManager.getInstance().getString(host.application(), "app_session_id", "");
        // The session id must be 32 lowercase hex characters.
        assertTrue(session, session.matches("[0-9a-f]{32}"));
        final boolean[] told = new boolean[1];
        BizApplication.addThirdPartySDKInitListener(() -> told[0] = true);
        // told is checked right after adding the listener, so a listener added after init
        // completes must be called at once, during the add.
        assertTrue(told[0]);
    }

    /** The app's subscriber for the logout request. */
    public static class LogoutCatcher {
        /**
         * Counts LogoutEvent deliveries so the test can assert exactly one.
         */
        int count;

        @Subscribe
        public void onEvent(EventBusEvents.LogoutEvent event) {
            count++;
        }
    }

    /** Job 2: requests carry the common fields to the debug host; A0401 logs out and toasts; a transport failure toasts. */
    @Test
    @SuppressWarnings("unchecked")
    public void job2_http() throws Exception {
        startLoggedIn();
        AtomicReference<Object> result = new AtomicReference<>();
        // Records the log position so that only the lines for this request are joined and
        // searched.
        int served = host.backend.log.size();
        BizRequest.getInstance().getInfo(BizCommonFieldMap.buildCommonFieldMap(), into(result));
        await("getInfo answered", () -> result.get() != null);
        BaseModel<LoginModel> info = (BaseModel<LoginModel>) result.get();
        assertFalse(info.isIllegal());
        assertEquals(10001, info.data.userId);
        String request = String.join("\n", host.backend.log.subList(served, host.backend.log.size()));
        assertTrue(request, request.contains("user/getInfo {"));
        // These are the token, terminal, language and device fields that every request is expected
        // to carry; the device fields are checked only by name.
        for (String field : new String[]{"token=" + TOKEN, "terminal_id=2", "language=zh",
                BizHttpConstants.APP_VERSION + "=", BizHttpConstants.CHANNEL + "=", BizHttpConstants.PHONE_MODEL + "=", BizHttpConstants.OS_VERSION + "="}) {
            assertTrue(field, request.contains(field));
        }

        // the server refuses this phone's token (a sign-in on another phone): the listener gets A0401, the bus a
        // LogoutEvent, the user the hint
        LogoutCatcher catcher = new LogoutCatcher();
        EventBusManager.register(catcher);
        try {
            // host.step("expire") makes the backend refuse the token, which drives the A0401 path
            // checked below.
            host.step("expire");
            result.set(null);
            BizRequest.getInstance().fetchCloudToken(BizCommonFieldMap.buildCommonFieldMap(), into(result));
            await("fetchCloudToken answered", () -> result.get() != null);
            assertEquals("A0401", ((BaseModel<CloudTokenModel>) result.get()).statusCode);
            // A single refused request must post exactly one LogoutEvent.
            assertEquals(1, catcher.count);
            assertTrue(ShadowToast.showedToast("登录已过期，请重新登录"));
        } finally {
            EventBusManager.unregister(catcher);
        }

        // a server that cannot be reached, in a release setting (debug tools off): the network text
        int closedPort;
        // Binds a free port and closes it right away, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String api = DebugToolsManager.getDebugHost(host.application());
        DebugToolsManager.getEditor(host.application()).putString(DebugToolsManager.SP_KEY_HOST,
                "http://127.0.0.1:" + closedPort + "/api/v2/").commit();
        // This BizRequest is built while the host preference points at the closed port. The
        // preference is then restored, and only this instance is expected to target the dead
        // address.
        BizRequest unreachable = new BizRequest();
        DebugToolsManager.getEditor(host.application()).putString(DebugToolsManager.SP_KEY_HOST, api)
                .putBoolean(DebugToolsManager.SP_KEY_IS_OPEN_DEBUG, false).commit();
        result.set(null);
        unreachable.fetchCloudToken(BizCommonFieldMap.buildCommonFieldMap(), into(result));
        await("transport failure reported", () -> result.get() != null);
        assertTrue(result.get() instanceof Throwable);
        assertEquals(host.application().getString(R.string.network_fail_toast_text), ShadowToast.getTextOfLatestToast());
        // Turns debug back on, undoing the change above.
        DebugToolsManager.getEditor(host.application()).putBoolean(DebugToolsManager.SP_KEY_IS_OPEN_DEBUG, true).commit();
    }

    /** Job 3: Robust fetches the experiments, caches them in memory and in a file, and RobustParser answers from them. */
    @Test
    public void job3_remoteConfig() throws Exception {
        startLoggedIn();
        // The backend table is edited before the fetch, so the response carries 12.5 and 21.
        JsonObject robust = host.backend.table("robust");
        robust.getAsJsonObject("union_dance_level_score").addProperty("min_good", 12.5);
        robust.getAsJsonObject("android_put_pattern_skip_config").addProperty("duration", 21);
        final int[] outcome = new int[1];
        Robust.getInstance().getRobustDataImmediate(new Robust.GetRobustDataImmediateCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = 1;
            }

            @Override
            public void onFailure() {
                outcome[0] = -1;
            }
        });
        await("robust answered", () -> outcome[0] != 0);
        assertEquals(1, outcome[0]);
        assertEquals(12.5f, RobustParser.getInstance().getJustDanceMinGood(), 0.001f);
        assertEquals(21, RobustParser.getInstance().getPutPatternSkipDuration());
        assertTrue(RobustParser.getInstance().canShowPhysicalTip());
        // 64 comes from an entry not edited here, showing that the other values still come
        // through.
        assertEquals(64f, RobustParser.getInstance().getJustDanceMinPerfect(), 0.001f);
        // The cache file sits in the "robust" external files folder, named by Robust's identifier.
        File cache = new File(FileManager.getExternalFilesDir(Robust.getInstance().getApplicationContext(), "robust"),
                Robust.getInstance().getIdentifier());
        // The edited value must also appear in the file, not only in memory.
        String cached = FileManager.readSDFile(cache);
        assertNotNull(cached);
        assertTrue(cached, cached.contains("\"min_good\":12.5"));
    }

    /** Job 4: FileDownloader and the OSS SDK download from the stand-in; an upload lands there; presigned URLs serve. */
    @Test
    public void job4_downloadsAndUploads() throws Exception {
        startLoggedIn();
        // FileDownloader, as course resources: into the save folder, then moved to the download folder
        byte[] plain = randomBytes(70_000);
        // 70_000 random bytes are placed in the stub store before the download is started.
        InfraEndpoints.putObject(host.backend, BUCKET, "infra/plain.bin", plain);
        final String[] done = new String[1];
        DownloadManager.getInstance().download(InfraEndpoints.directUrl(host.backend, BUCKET, "infra/plain.bin"),
                FileManager.getSavePath(host.application()) + File.separator + "plain.bin", "plain.bin",
                new DownloadManager.DownloadListener() {
                    public void pending(String url) {}
                    public void connected() {}
                    public void progress(int percent) {}
                    public void retry(int retryingTimes) {}
                    public void completed(String url, int totalBytes) { done[0] = "completed"; }
                    public void error(String url, int totalBytes, Throwable e) { done[0] = "error " + e; }
                });
        await("FileDownloader finished", () -> done[0] != null);
        assertEquals("completed", done[0]);
        // The file must end up in the download folder, not the save path given above, byte for
        // byte.
        assertArrayEquals(plain, Files.readAllBytes(new File(FileManager.getDownloadPath(host.application()), "plain.bin").toPath()));

        // OSS download with an STS token
        byte[] cloud = randomBytes(90_000);
        InfraEndpoints.putObject(host.backend, BUCKET, "infra/cloud.bin", cloud);
        final String[] cloudDone = new String[1];
        CloudDownLoadManager downLoad = new CloudDownLoadManager(Collections.singletonList(
                InfraEndpoints.objectUrl(host.backend, BUCKET, "infra/cloud.bin")));
        downLoad.setListener(new CloudDownLoadListener() {
            public void onDownLoadBegin() {}
            public void onDownLoadFinish(boolean isNewDownload) { cloudDone[0] = "finish " + isNewDownload; }
            public void onDownLoadFailure() { cloudDone[0] = "failure"; }
        });
        downLoad.processDownloadLogic();
        await("OSS download finished", () -> cloudDone[0] != null);
        // "finish true" means the file was fetched fresh, not found already on disk.
        assertEquals("finish true", cloudDone[0]);
        assertArrayEquals(cloud, Files.readAllBytes(new File(FileManager.getDownloadPath(host.application()), "infra/cloud.bin").toPath()));

        // OSS multipart upload to the slot the server gives
        byte[] upload = randomBytes(300_000);
        File local = new File(FileManager.getSavePath(host.application()), "upload.jpg");
        Files.write(local.toPath(), upload);
        UploadFilePathModel slot = new UploadFilePathModel();
        slot.bucket = InfraEndpoints.UPLOAD_BUCKET;
        slot.endPoint = InfraEndpoints.endpoint(host.backend);
        // The object key under the upload bucket where the stub store must receive the bytes.
        slot.ossFileId = "user/10001/type1/infra.jpg";
        final boolean[] uploaded = new boolean[1];
        CloudUploadManager uploadManager = new CloudUploadManager(slot, local.getPath());
        uploadManager.setListener(new CloudUploadListener() {
            public void onUploadBegin() {}
            public void onUploadSuccess() { uploaded[0] = true; }
            public void onUploadFailure() {}
        });
        uploadManager.processUploadLogic();
        await("OSS upload finished", () -> uploaded[0]);
        // The 300_000 bytes read back from the stub store must equal the local file.
        assertArrayEquals(upload, InfraEndpoints.getObject(host.backend, slot.bucket, slot.ossFileId));

        // presigning: the signed URL serves the object
        byte[] signed = randomBytes(5_000);
        InfraEndpoints.putObject(host.backend, BUCKET, "infra/signed.bin", signed);
        AtomicReference<List<CloudBasisModel>> models = new AtomicReference<>();
        final boolean[] partly = new boolean[1];
        new PreSignUrlUtil().getPreSignedUrl(Collections.singletonList(
                InfraEndpoints.objectUrl(host.backend, BUCKET, "infra/signed.bin")), new PreSignUrlUtil.PreSignUrlListener() {
            public void startPreSign() {}
            public void finishPreSign(List<CloudBasisModel> preSignedUrls, boolean isNeedPreSign) {
                // false is expected here, meaning none of the URLs needed presigning.
                partly[0] = isNeedPreSign;
                models.set(preSignedUrls);
            }
            public void resAlreadyDownload() { models.set(Collections.emptyList()); }
        });
        await("presigned", () -> models.get() != null);
        assertFalse(partly[0]);
        assertEquals(1, models.get().size());
        // Opens the signed URL with plain Java networking and compares the bytes it returns.
        try (InputStream in = new URL(models.get().get(0).signedUrl).openStream()) {
            assertArrayEquals(signed, in.readAllBytes());
        }
    }

    /** Job 5: the exercise logger saves a snapshot after each motion, which a forced exit clears. */
    @Test
    public void job5_exerciseRecovery() throws Exception {
        startLoggedIn();
        ExerciseDataLogger logger = new ExerciseDataLogger();
        // Clears first, so a snapshot left from an earlier run cannot satisfy the checks below.
        logger.clearRecoverData();
        assertFalse(logger.hasRecoverData());
        logger.courseDidLoad();
        MotionModel motion = new MotionModel();
        motion.motionId = 4711;
        motion.motionName = "开合跳";
        // Motion 4711 is loaded at index 0 with a 12.0 video position, and unloading it triggers
        // the snapshot. The write is asynchronous, hence the await.
        logger.motionDidLoad(motion, 0);
        logger.saveCurrentMotionVideoInfo(12.0);
        logger.motionWillUnload();
        await("recovery data written", () -> {
            ExerciseDataLogger saved = logger.hasRecoverData() ? logger.buildFromRecover() : null;
            return saved != null && saved.model != null && !saved.model.motionCompleteInfo.isEmpty();
        });
        ExerciseDataLogger saved = logger.buildFromRecover();
        assertEquals(4711, saved.model.motionCompleteInfo.get(0).motionId);
        assertEquals(12.0f, saved.model.motionCompleteInfo.get(0).motionCompleteTime, 0.001f);
        // A forced exit passes true, and the snapshot must then be gone.
        logger.courseWillUnload(true);
        assertFalse(logger.hasRecoverData());
    }
}
