package com.rennorel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.microquation.linkedme.android.LinkedME;
import com.mylhyl.acp.Acp;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PoseTrack;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.thirdparty.wechat.WechatManager;
import com.rennorel.android.debug.FloatBallView;
import com.rennorel.stub.backend.Backend;
import com.rennorel.stub.backend.TvServer;
import com.rennorel.stub.backend.InfraEndpoints;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * The phone's part of a run, and no more: starts the stand-in servers, points the app at them through its own
 * debug settings (debug.DebugToolsManager: file "debug", keys is_open_debug, host, robust_host), starts the
 * manifest's Application and launcher as Android would, then plays steps and prints what the screen shows.
 * Robolectric starts no activity by itself: the host starts those the app asks for, keeps the back stack,
 * honours finish(), passes results, answers the permission dialog and the overlay settings page (allow;
 * -Dhost.permissions=deny), has the phone's other apps (an intent none takes throws ActivityNotFoundException) and reports
 * toasts and what native code sends to an H5 page. Used by HostRun (bash run.sh steps.txt) and by tests, which
 * need @LazyApplication(LazyLoad.ON) so that the settings are in place before the Application starts; it keeps
 * what it printed for their assertions (output()).
 */
public class Host {

    /** A phone screen: 360x720 dp at xhdpi (720x1440 px). */
    public static final String QUALIFIERS = "w360dp-h720dp-xhdpi";
    static final String APP_PACKAGE = "com.rennorel.android";

    private static final int CREATED = 0;
    private static final int RESUMED = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    public Backend backend;
    public TvServer tv;
    private static Backend sBackend;
    private static String sApi;

    private final PrintStream mOut;
    private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
    private final List<Runnable> mStops = new ArrayList<>();
    private final Map<String, String> mSettings = new LinkedHashMap<>();
    private final List<Entry> mStack = new ArrayList<>();
    private final Map<BridgeWebView, Integer> mBridgeCalls = new WeakHashMap<>();
    private Application mApp;
    /** WeChat on the phone (a stand-in, see WeChat); -Dhost.wechat=none: not installed. */
    private WeChat mWeChat;
    private int mToasts;
    private String mLastScreen = "";
    private volatile Throwable mCrash;
    /** Permissions the user denied in the dialog, and how often. */
    private final Map<String, Integer> mDenials = new HashMap<>();
    /** The overlay settings page was denied in this step. */
    private boolean mOverlayDenied;

    /** One activity of the back stack, with the request that started it. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity requester;
        Intent intent;
        int requestCode;
        int state = CREATED;
    }

    /** Prints the run to {@code echo} (null: nowhere) and keeps it. */
    public Host(PrintStream echo) {
        mOut = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                mPrinted.write(b, off, len);
                if (echo != null) {
                    echo.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** What the run printed so far. */
    public String output() {
        return new String(mPrinted.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The stand-in servers: start each, keep how to stop it, and put what the app must know of it into its debug
     * settings. The TV is one a run: the app takes its address from the room's QR code or deep link.
     */
    private void startServers() throws IOException {
        if (sBackend == null) { // one per process: the app keeps the address it was first given, as a phone's app would
            sBackend = Backend.create();
            sApi = sBackend.start();
        }
        tv = new TvServer();
        mOut.println("[host] stand-in TV on 127.0.0.1:" + tv.start() + "  QR: " + tv.qrText() + "  deep link: " + tv.deepLink());
        mStops.add(tv::stop);
        backend = sBackend;
        mSettings.put("host", sApi);
        mSettings.put("robust_host", sApi + InfraEndpoints.ROBUST_PREFIX);
    }

    /** Starts the servers, then the app: the launcher, or the activity class named (null: the launcher). */
    public void start(String activity) throws Exception {
        System.setProperty("java.vm.name", "Dalvik"); // as on the phone: Retrofit answers on the main thread
        // a new app process: the clock starts again at boot with each run, the app's statics that hold its times
        // (the fast-tap guard), the Application (the permission helper) and the debug float ball would start over too
        ReflectionHelpers.setStaticField(DisplayUtils.class, "sLastClickTime", 0L);
        ((SparseArray<?>) ReflectionHelpers.getStaticField(DisplayUtils.class, "sLastClickTimes")).clear();
        ReflectionHelpers.setStaticField(Acp.class, "sInstance", null);
        FloatBallView.floatView2 = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { // an uncaught exception ends the app
            mOut.println("[host] the app crashed on thread " + thread.getName() + ": " + e);
            mCrash = e;
        });
        startServers();
        writeDebugSettings();
        if (Boolean.getBoolean("host.signedIn")) { // -Dhost.signedIn=true: a later start
            signedIn();
            mOut.println("[host] the app's data holds the saved login of user 10001");
        }
        mApp = RuntimeEnvironment.getApplication(); // the manifest's Application, created now
        SharedPreferences prefs = mApp.getSharedPreferences("debug", Application.MODE_PRIVATE);
        if (!mSettings.get("host").equals(prefs.getString("host", ""))) { // the Application was there before
            mOut.println("[host] note: debug settings written after the Application started");
            SharedPreferences.Editor editor = prefs.edit().putBoolean("is_open_debug", true);
            mSettings.forEach(editor::putString);
            editor.commit();
        }
        mOut.println("[host] " + mApp.getClass().getName() + " talks to " + mSettings);
        providePhone();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        if (activity != null && !activity.isEmpty()) {
            intent = new Intent().setClassName(mApp, activity);
        } else {
            List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity (or pass -Dhost.activity=<class>)");
            }
            intent.setClassName(mApp, found.get(0).activityInfo.name);
        }
        launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        settle();
        printScreenIfChanged();
    }

    /**
     * What a phone has and Robolectric lacks: free disk space, the home Wi-Fi (the TV's LAN), media the player knows,
     * FileDownloader's services running.
     */
    private void providePhone() {
        wifi(true);
        // the storage's bucket names (<bucket>.127.0.0.1), which no resolver here knows, as the phone's DNS knows
        // them: its Wi-Fi's HTTP proxy is the storage server (127.0.0.1 itself is reached directly)
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(InfraEndpoints.ossPort(backend)));
        provideOtherApps();
        ShadowChoreographer.setPaused(true); // frames follow the clock, so endless animations do not move it
        for (File dir : new File[]{mApp.getExternalFilesDir(null), mApp.getDataDir()}) {
            ShadowStatFs.registerStats(dir, 1 << 24, 1 << 23, 1 << 23); // 64 GiB, half of it free
        }
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        for (Class<? extends Service> type : Arrays.asList(FileDownloadService.SharedMainProcessService.class,
                FileDownloadService.SeparateProcessService.class)) {
            Intent intent = new Intent(mApp, type);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, type), service.onBind(intent));
        }
        // Its "separate process" runs in this one: the new service took the process-wide message flow, which feeds
        // the app's download listeners here (taken once per JVM, at the first download); give it back. When the run
        // ends, the app's process ends too: it lets go of this run's service.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        mStops.add(() -> FileDownloader.getImpl().unBindService());
    }

    /**
     * The phone's other apps, for the intents the app hands on: a browser, the app market, the installer, the camera,
     * the gallery, the settings, the permission dialog and WeChat. An intent that none of them nor the app takes throws
     * ActivityNotFoundException at startActivity, as on a phone.
     */
    private void provideOtherApps() {
        shadowOf(mApp).checkActivities(true);
        otherApp("com.android.browser/.BrowserActivity", Intent.ACTION_VIEW, "http", "https");
        otherApp("com.android.vending/.AssetBrowserActivity", Intent.ACTION_VIEW, "market");
        otherApp("com.android.packageinstaller/.InstallStart", Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        otherApp("com.android.camera/.Camera", MediaStore.ACTION_IMAGE_CAPTURE);
        otherApp("com.android.gallery3d/.app.GalleryActivity", Intent.ACTION_PICK, "image/*");
        otherApp("com.android.settings/.Settings$OverlaySettingsActivity", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package");
        otherApp("com.android.settings/.applications.InstalledAppDetails", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        otherApp("com.android.settings/.Settings$AppNotificationSettingsActivity", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        otherApp(mApp.getPackageManager().getPermissionControllerPackageName() + "/.GrantPermissionsActivity",
                PackageManager.ACTION_REQUEST_PERMISSIONS);
        mWeChat = new WeChat(mApp, mOut);
        if (!"none".equals(System.getProperty("host.wechat"))) {
            mWeChat.install();
        }
    }

    /** An activity of another app that takes {@code action}, with these data schemes or types (those with a "/"). */
    private void otherApp(String component, String action, String... data) {
        ComponentName name = ComponentName.unflattenFromString(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String d : data) {
            if (d.contains("/")) {
                try {
                    filter.addDataType(d);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                filter.addDataScheme(d);
            }
        }
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }

    /** A media source the player can open: a file, resource or URL that exists (else none: the player fails). */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int ms = durationOf(ReflectionHelpers.getField(source, "dataSource"));
        return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    /** The length of a file, resource or URL in milliseconds, or -1 if there is none. */
    private int durationOf(String name) {
        try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : name.startsWith("/")
                ? new FileInputStream(name) : mApp.getContentResolver().openInputStream(Uri.parse(name))) {
            return mediaDuration(in.readAllBytes());
        } catch (IOException | RuntimeException e) {
            return name.startsWith("java.io.FileDescriptor") ? 12000 : -1; // an open file
        }
    }

    /** Milliseconds: an mp4's movie header (mvhd), a wav's data over its byte rate, else 12 s. */
    static int mediaDuration(byte[] b) {
        long mp4 = ShadowMediaFileRetriever.mp4Info(b)[0];
        if (mp4 > 0) {
            return (int) mp4;
        }
        ByteBuffer buf = ByteBuffer.wrap(b);
        String text = new String(b, StandardCharsets.ISO_8859_1);
        if (text.startsWith("RIFF") && text.startsWith("WAVE", 8) && b.length > 44) {
            int byteRate = buf.order(ByteOrder.LITTLE_ENDIAN).getInt(28);
            return byteRate > 0 ? (int) ((b.length - 44) * 1000L / byteRate) : 12000;
        }
        return 12000;
    }

    /**
     * Ends the run: the app's replies in flight land (else the app of a later run of this JVM would get them), its
     * screens are closed (they would not outlive the app), the camera sees nothing, the
     * app's sticky events go (a later run of this JVM would get them), then what startServers keeps.
     */
    public void stop() {
        for (int i = 0; i < 20 && mCrash == null; i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        while (!mStack.isEmpty()) { // else a later run in this JVM finds them still subscribed to the app's event bus
            retire(mStack.size() - 1, false);
        }
        CameraView.deliverPoseTrack(null);
        CameraView.CODE_IN_VIEW.set(null);
        EventBus.getDefault().removeAllStickyEvents();
        mStops.forEach(Runnable::run);
    }

    /** Writes the app's preferences file "debug" into its data dir (Robolectric's "<package>-dataDir"), as adb would. */
    private void writeDebugSettings() throws IOException {
        StringBuilder xml = new StringBuilder("    <boolean name=\"is_open_debug\" value=\"true\" />\n");
        mSettings.forEach((key, value) -> xml.append("    <string name=\"").append(key).append("\">")
                .append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n"));
        writePrefs("debug", xml.toString());
    }

    /** The app's saved login of the seeded user 10001 (stubs/backend/data/users.json), as a sign-in leaves it. */
    public static void signedIn() throws IOException {
        writePrefs("RennoRel", "    <string name=\"login_token\">tok-10001-demo</string>\n"
                + "    <string name=\"login_uuid\">8f14e45f-ceea-4675-a89a-1e6f0a9d0001</string>\n"
                + "    <string name=\"login_user_id\">10001</string>\n"
                + "    <string name=\"login_user_name\">舞动小白</string>\n"
                + "    <int name=\"login_gender\" value=\"2\" />\n"
                + "    <int name=\"login_age\" value=\"28\" />\n"
                + "    <string name=\"login_height\">165.0</string>\n"
                + "    <string name=\"login_weight\">55.0</string>\n");
    }

    /** Writes a preferences file of the app (its entries given as XML) before it starts. */
    private static void writePrefs(String name, String entries) throws IOException {
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists(APP_PACKAGE + "-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        Files.write(dir.resolve(name + ".xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + entries + "</map>\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- steps

    /** Plays a steps file. */
    public void run(Path steps) throws Exception {
        for (String line : Files.readAllLines(steps, StandardCharsets.UTF_8)) {
            step(line);
        }
    }

    /** Plays one step line (# comments and blank lines skipped), then prints the screen if it changed. */
    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        mOut.println("> " + line);
        mOverlayDenied = false;
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        String[] two = arg.split("\\s+", 2);
        String rest = two.length > 1 ? two[1] : "";
        switch (parts[0]) {
            case "tap": tap(arg); break;
            case "type": type(two[0], rest); break;
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "screen": mLastScreen = ""; break; // printed in full below
            case "shot": shot(file(arg)); break;
            case "js": js(two[0], rest); break;
            case "frames": frames(file(arg)); break;
            case "link": link(arg); break;
            case "push": push(arg); break;
            case "wx": wx(arg); break;
            case "qr": qr(arg); break;
            case "enter": enter(arg); break;
            case "longtap": longTap(arg); break;
            case "drag": drag(arg); break;
            case "pick": pick(file(arg)); break;
            case "tvdrop": tvDrop(); break;
            case "network": network(arg); break;
            case "expire": expire(); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
        printScreenIfChanged();
    }

    /** A tap: the view's clickable self or ancestor clicks (a list row: item click), else a touch at its place. */
    public void tap(String what) {
        View view = find(what);
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable()) {
                if (v.isEnabled()) {
                    v.performClick();
                } else {
                    mOut.println("[host] " + describe(v) + " is disabled: the tap does nothing");
                }
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (Entry e : mStack) { // Robolectric's getCurrentFocus() answers only what it is told: the focused view
            if (e.activity.getWindow().peekDecorView() == view.getRootView()) {
                shadowOf(e.activity).setCurrentFocus(view.getRootView().findFocus());
            }
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public void type(String what, String text) {
        View view = find(what);
        if (!(view instanceof EditText)) {
            throw new IllegalStateException(what + " is not a text field: " + describe(view));
        }
        EditText field = (EditText) view;
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
    }

    /** The back key, as key events to the top window: a dialog or popup, else the activity (onKeyDown, onBackPressed). */
    public void back() {
        List<View> windows = windows();
        windows.removeIf(w -> params(w).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                && (params(w).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0); // an overlay that takes no keys
        if (windows.isEmpty()) {
            mOut.println("[host] no window to take the back key");
            return;
        }
        View window = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Lets {@code ms} of the main clock pass in 10 ms slices, each with 10 ms of real time for the servers' replies. */
    public void waitFor(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - passed)));
            for (View window : windows()) {
                playVideos(window, (int) Math.min(10, ms - passed));
                computeScrolls(window);
            }
            pump();
        }
    }

    /**
     * What a drawn frame does before it paints: each shown view computes its scroll (a pager or scroll view moving
     * to where the app sent it). Robolectric draws no frames, so a pager's page would stay where it was.
     */
    private static void computeScrolls(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            computeScrolls(((ViewGroup) v).getChildAt(i));
        }
    }

    /** A playing VideoView's place moves on with the clock (Robolectric's stays put); at the end it completes. */
    private void playVideos(View v, int ms) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            playVideos(((ViewGroup) v).getChildAt(i), ms);
        }
        if (!(v instanceof VideoView) || !((VideoView) v).isPlaying()) {
            return;
        }
        VideoView video = (VideoView) v;
        ShadowVideoView shadow = shadowOf(video);
        if (video.getDuration() == 0) {
            String source = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
            shadow.setDuration(source == null ? -1 : durationOf(source));
        }
        int at = video.getCurrentPosition() + ms;
        if (video.getDuration() < 0 || at < video.getDuration()) {
            video.seekTo(at);
            return;
        }
        video.seekTo(video.getDuration());
        video.pause();
        if (shadow.getOnCompletionListener() != null) {
            shadow.getOnCompletionListener().onCompletion(null);
        }
    }

    /** Draws the windows on screen (the activity's, then dialogs and popups, dimmed as they ask) into a PNG. */
    public void shot(File file) throws IOException {
        DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            WindowManager.LayoutParams lp = params(window);
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mOut.println("[host] shot " + file.getAbsolutePath() + " " + dm.widthPixels + "x" + dm.heightPixels);
    }

    /** The open H5 page calls a native bridge handler, as its script would (JsBridge stand-in's page side). */
    public void js(String handler, String json) {
        BridgeWebView web = null;
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && web == null; i--) {
            web = (BridgeWebView) search(windows.get(i), v -> v instanceof BridgeWebView, false);
        }
        if (web == null) {
            throw new IllegalStateException("no H5 page (BridgeWebView) on screen");
        }
        if (!web.dispatchFromPage(handler, json, data -> mOut.println("[js] " + handler + " answers " + data))) {
            mOut.println("[js] no handler took " + handler);
        }
    }

    /** The camera delivers a pose track's frames as the clock runs (CameraView device stand-in). */
    public void frames(File file) throws Exception {
        PoseTrack track = PoseTrack.fromFile(file);
        CameraView.deliverPoseTrack(track);
        mOut.println("[host] camera: " + track.frameCount() + " frames at " + track.fps + " fps, "
                + CameraView.getOpenCameras().size() + " camera(s) open");
    }

    /** A deep link arrives: yunshi:// (or any link the manifest takes) as an ACTION_VIEW intent, others via LinkedME. */
    public void link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo ri = mApp.getPackageManager().resolveActivity(view, 0);
        if ("yunshi".equals(view.getData().getScheme()) || (ri != null && mApp.getPackageName().equals(ri.activityInfo.packageName))) {
            launch(view, -1);
            return;
        }
        if (LinkedME.getInstance() != null) { // set up once per process, maybe by an earlier run: it opens this run's screens
            ReflectionHelpers.setField(LinkedME.getInstance(), "mContext", mApp);
        }
        if (!LinkedME.handleDeepLink(view.getData())) {
            mOut.println("[host] LinkedME dropped the link (SDK not set up)");
        }
    }

    /** A push message arrives (Getui stand-in). */
    public void push(String payload) {
        if (!PushManager.deliverPayload(mApp, payload)) {
            mOut.println("[host] Getui dropped the push (not initialized, no service, or push off)");
        }
    }

    /**
     * WeChat opens the app with a mini program's app-parameter: a ShowMessageFromWX request holding a
     * WXAppExtendObject, sent to the app's .wxapi.WXEntryActivity through the SDK's own channel (MMessageActV2: the
     * content, the sender's package and their checksum) with WeChat's token, so the SDK's handleIntent takes it.
     */
    public void wx(String appParameter) {
        WXAppExtendObject object = new WXAppExtendObject();
        object.extInfo = appParameter;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(object);
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        mWeChat.send(mApp.getPackageName(), null, "weixin://sendreq?appid=" + WechatManager.WECHAT_APP_ID, bundle);
    }

    /** A QR code with this text is held in front of the camera (CameraView stand-in): an open scanning page reads it. */
    public void qr(String text) {
        CameraView.CODE_IN_VIEW.set(text);
        mOut.println("[host] camera sees a QR code \"" + text + "\", " + CameraView.getOpenCameras().size() + " camera(s) open");
    }

    private static final String[] IME_ACTIONS = {"unspecified", "none", "go", "search", "send", "next", "done", "previous"};

    /** The keyboard's action key on a field: the IME performs the action its EditorInfo names (OnEditorActionListener). */
    public void enter(String what) {
        View view = find(what);
        if (!(view instanceof EditText)) {
            throw new IllegalStateException(what + " is not a text field: " + describe(view));
        }
        view.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection connection = view.onCreateInputConnection(info);
        int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
        mOut.println("[host] keyboard action \"" + IME_ACTIONS[action] + "\" on " + describe(view));
        connection.performEditorAction(action);
    }

    /**
     * A long press: the first view from the one named up that takes touches (or is a list's row) long-clicks; a
     * list row without a listener of its own reaches the list's item long click, as on a phone.
     */
    public void longTap(String what) {
        View view = find(what);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.isLongClickable() || v.getParent() instanceof AdapterView) {
                v.performLongClick();
                return;
            }
        }
        mOut.println("[host] " + describe(view) + " takes no long press");
    }

    /**
     * {@code <id or text> <dx> <dy>}: a finger presses on the middle of the view, holds for the long-press time,
     * moves by dx, dy pixels in 10 moves of 20 ms, rests 250 ms (a finger at rest: no fling) and lifts, as touch
     * events to its window.
     */
    public void drag(String arg) throws InterruptedException {
        String[] words = arg.split("\\s+");
        if (words.length < 3) {
            throw new IllegalArgumentException("drag <id or text> <dx> <dy>");
        }
        float dx = Float.parseFloat(words[words.length - 2]);
        float dy = Float.parseFloat(words[words.length - 1]);
        View view = find(String.join(" ", Arrays.copyOf(words, words.length - 2)));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(ViewConfiguration.getLongPressTimeout());
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            waitFor(20);
        }
        waitFor(250); // a phone's velocity tracker takes the finger as stopped after 40 ms; Robolectric's needs a
        // move at rest after 200 ms, as a resting finger reports, to see no fling
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        mOut.println("[host] dragged " + describe(view) + " by " + dx + ", " + dy);
    }

    private File mPicture;
    private int mPicked;

    /** The next camera or gallery request of the app is answered with this picture (give it before the request). */
    public void pick(File picture) {
        if (!picture.isFile()) {
            throw new IllegalArgumentException("no picture " + picture);
        }
        mPicture = picture;
        mOut.println("[host] the next camera or gallery request gets " + picture);
    }

    /**
     * The phone's camera (ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT: a picture of at most 320 px in "data") or
     * gallery (ACTION_PICK of images: a content:// uri of the media store) answers the top screen's request with the
     * picture of the pick step; its screen covers the app's meanwhile. False for other intents or with no picture.
     */
    private boolean answerPick(Intent intent) {
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        boolean gallery = Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/");
        if (mPicture == null || !camera && !gallery || mStack.isEmpty()) {
            return false;
        }
        File picture = mPicture;
        mPicture = null;
        Intent answer = new Intent();
        if (camera) {
            Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
            float scale = Math.min(1f, 320f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            answer.putExtra("data", Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true));
        } else {
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(++mPicked));
            shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(picture);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            answer.setData(uri);
        }
        mOut.println("[host] the " + (camera ? "camera" : "gallery") + " answers with " + picture.getName()
                + (camera ? "" : " as " + answer.getData()));
        coverAndReturn(e -> shadowOf(e.activity).receiveResult(intent, Activity.RESULT_OK, answer));
        return true;
    }

    /** Another app's screen covers the top screen (stopped) until it answers; then the user is back on that screen. */
    private void coverAndReturn(Consumer<Entry> answer) {
        Entry e = cover();
        e.controller.restart();
        answer.accept(e);
        e.controller.resume();
        e.state = RESUMED;
    }

    /** Another app's screen covers the top screen: it is stopped. */
    private Entry cover() {
        Entry e = mStack.get(mStack.size() - 1);
        if (e.state == RESUMED) {
            e.controller.pause();
        }
        if (e.state != STOPPED) {
            e.controller.stop();
        }
        e.state = STOPPED;
        return e;
    }

    /**
     * WeChat's screen covers the top screen (stopped) while it takes what the app sent; its answer opens the app's
     * .wxapi entry over it, and the screen comes back when that finishes (at once if WeChat does not answer).
     */
    private void coverByWeChat(Intent intent) {
        Entry e = cover();
        if (!mWeChat.receive(intent)) {
            e.controller.restart().resume();
            e.state = RESUMED;
        }
    }

    /** The stand-in TV drops its connections, as a TV that goes away. */
    public void tvDrop() {
        tv.dropConnections();
        mOut.println("[host] the TV drops its connections");
    }

    /** The phone loses its Wi-Fi ("off") or regains it ("on"). */
    public void network(String state) {
        if (!"on".equals(state) && !"off".equals(state)) {
            throw new IllegalArgumentException("network on|off, not: " + state);
        }
        wifi("on".equals(state));
        mOut.println("[host] Wi-Fi " + state);
    }

    /** The Wi-Fi as ConnectivityManager reports it: connected, or gone (no active network, as a phone without one). */
    private void wifi(boolean on) {
        shadowOf((ConnectivityManager) mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The backend refuses this phone's token from now on: its user signed in on another phone (a new token there). */
    public void expire() {
        JsonObject user = InfraEndpoints.userByToken(backend, LoginController.getToken());
        if (user == null) {
            mOut.println("[host] the backend knows no token of this phone");
            return;
        }
        user.addProperty("token", "tok-" + user.get("userId").getAsInt() + "-" + UUID.randomUUID());
        mOut.println("[host] user " + user.get("userId").getAsInt() + " signed in on another phone: this phone's token is refused");
    }

    /** A condition a test waits for; a view not (yet) on screen counts as not met. */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the clock run in 50 ms steps until the check is met; fails after {@code maxMs}. */
    public void waitUntil(Check check, long maxMs) throws Exception {
        for (long waited = 0; waited <= maxMs; waited += 50) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (IllegalStateException notOnScreen) {
                // the view is not there yet
            }
            waitFor(50);
            settle();
        }
        throw new AssertionError("not reached in " + maxMs + " ms\n" + screenText());
    }

    // ---------------------------------------------------------------- activities

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity;
    }

    /** The top activity's class name ("" with none). */
    public String topName() {
        return mStack.isEmpty() ? "" : top().getClass().getName();
    }

    public Application application() {
        return mApp;
    }

    /** Runs what is due on the main thread and does the phone's part until nothing more happens, then one frame. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!pump()) {
                break;
            }
        }
        for (View window : windows()) {
            computeScrolls(window);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        if (pump()) { // a screen started in that frame is drawn (and its views attached) in the next one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pump();
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            mOut.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
        }
        for (BridgeWebView web : BridgeWebView.getLiveViews()) {
            List<BridgeWebView.NativeCall> calls = web.getNativeCalls();
            for (int i = mBridgeCalls.getOrDefault(web, 0); i < calls.size(); i++) {
                mOut.println("[js] page gets " + calls.get(i).handlerName + " " + calls.get(i).data);
            }
            mBridgeCalls.put(web, calls.size());
        }
    }

    /** Starts the activities the app asked for and retires the finished ones; true if anything changed. */
    private boolean pump() {
        if (mCrash != null) {
            throw new IllegalStateException("the app crashed", mCrash);
        }
        // Robolectric keeps two lists in step and hands the latest first
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            shadowOf(mApp).getNextStartedActivity();
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult s : started) {
            launch(s.intent, s.requestCode);
        }
        boolean changed = !started.isEmpty();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (i < mStack.size() && mStack.get(i).activity.isFinishing()) {
                retire(i, true);
                changed = true;
            }
        }
        return changed;
    }

    private void launch(Intent intent, int requestCode) {
        PackageManager pm = mApp.getPackageManager();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            answerPermissions(intent);
            return;
        }
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            answerOverlay(intent, requestCode);
            return;
        }
        ComponentName component = intent.getComponent();
        if (component != null && WeChat.PACKAGE.equals(component.getPackageName()) && !mStack.isEmpty()) {
            coverByWeChat(intent);
            return;
        }
        if (component == null) {
            if (answerPick(intent)) {
                return;
            }
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri == null || !mApp.getPackageName().equals(ri.activityInfo.packageName)) {
                mOut.println("[host] leaves the app (no screen of it handles " + intent + ")");
                return;
            }
            component = new ComponentName(mApp.getPackageName(), ri.activityInfo.name);
        }
        ActivityInfo info;
        try {
            info = pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("ActivityNotFoundException: " + component.getClassName() + " is not in the manifest");
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                retire(mStack.size() - 1, false);
            }
        }
        for (int i = mStack.size() - 1; i >= 0 && (clearTop || singleTop); i--) {
            Entry e = mStack.get(i);
            if (!e.activity.getClass().getName().equals(info.name) || (!clearTop && i < mStack.size() - 1)) {
                continue;
            }
            while (mStack.size() > i + 1) {
                retire(mStack.size() - 1, false);
            }
            if (!singleTop) {
                retire(i, false); // plain CLEAR_TOP: a new instance replaces it
                break;
            }
            mOut.println("[host] new intent to " + info.name + extras(intent));
            if (e.state == RESUMED) {
                e.controller.pause();
            } else if (e.state == STOPPED) {
                e.controller.restart();
            }
            e.controller.newIntent(intent).resume();
            e.state = RESUMED;
            return;
        }
        Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && below.state == RESUMED) {
            below.controller.pause();
            below.state = PAUSED;
        }
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.requester = requestCode >= 0 && below != null ? below.activity : null;
        try {
            e.controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        e.activity = e.controller.get();
        mStack.add(e);
        mOut.println("[host] start " + info.name + extras(intent));
        e.controller.create();
        if (e.activity.isFinishing()) {
            return; // finished in onCreate: destroyed at once by pump()
        }
        e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        e.state = RESUMED;
        if (below != null && below.state == PAUSED) {
            below.controller.stop();
            below.state = STOPPED;
        }
    }

    /** Ends the activity at {@code index}; the one below comes back (with the result) if it was on top. */
    private void retire(int index, boolean resumeBelow) {
        Entry e = mStack.remove(index);
        mOut.println("[host] finish " + e.activity.getClass().getName());
        if (e.state == RESUMED) {
            e.controller.pause();
            e.state = PAUSED;
        }
        if (index == mStack.size() && resumeBelow && !mStack.isEmpty()) {
            Entry below = mStack.get(mStack.size() - 1);
            if (below.state == STOPPED) {
                below.controller.restart();
            }
            if (e.requestCode >= 0 && e.requester == below.activity) {
                ShadowActivity result = shadowOf(e.activity);
                shadowOf(below.activity).receiveResult(e.intent, result.getResultCode(), result.getResultIntent());
            }
            below.controller.resume();
            below.state = RESUMED;
        }
        if (!e.activity.isDestroyed()) {
            if (e.state == PAUSED) {
                e.controller.stop();
            }
            e.controller.destroy();
        }
        if (mStack.isEmpty()) {
            mOut.println("[host] no screen left: the app is in the background");
        }
    }

    /**
     * The system's permission dialog: the user allows (or denies, with -Dhost.permissions=deny). It pauses the screen
     * that asked and resumes it once answered; without a dialog (each permission granted already, or denied twice:
     * Android asks no more) the answer comes at once.
     */
    private void answerPermissions(Intent asked) {
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        boolean allow = !"deny".equals(System.getProperty("host.permissions"));
        boolean dialog = false;
        for (String name : names) {
            dialog |= mApp.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED && mDenials.getOrDefault(name, 0) < 2;
        }
        if (dialog && allow) {
            shadowOf(mApp).grantPermissions(names);
        }
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = mApp.checkSelfPermission(names[i]);
            if (dialog && !allow) {
                mDenials.merge(names[i], 1, Integer::sum);
            }
        }
        mOut.println("[host] permission " + String.join(", ", names) + (!dialog ? ": answered without a dialog" : allow ? ": allowed" : ": denied"));
        Entry e = mStack.get(mStack.size() - 1);
        boolean pause = dialog && e.state == RESUMED;
        if (pause) {
            e.controller.pause();
            e.state = PAUSED;
        }
        shadowOf(e.activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (pause && !e.activity.isFinishing()) {
            e.controller.resume();
            e.state = RESUMED;
        }
    }

    /**
     * The overlay settings page (Settings.ACTION_MANAGE_OVERLAY_PERMISSION) covers the screen that asked; the user
     * allows drawing over other apps (or not, with -Dhost.permissions=deny) and comes back to it. Denied, the app may
     * ask again as it comes back: then the user stays on that page.
     */
    private void answerOverlay(Intent asked, int requestCode) {
        boolean allow = !"deny".equals(System.getProperty("host.permissions"));
        if (!allow && mOverlayDenied) {
            mOut.println("[host] leaves the app (overlay settings again: the user stays there)");
            return;
        }
        mOverlayDenied = !allow;
        ShadowSettings.setCanDrawOverlays(allow);
        mOut.println("[host] overlay settings " + asked.getData() + (allow ? ": allowed" : ": denied"));
        coverAndReturn(e -> {
            if (requestCode >= 0) {
                shadowOf(e.activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
            }
        });
    }

    // ---------------------------------------------------------------- windows and views

    /** The windows on screen, bottom to top: the top activity's, then its dialogs and popups, then overlays. */
    public List<View> windows() {
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> below = new ArrayList<>();
        for (Entry e : mStack) {
            below.add(e.activity.getWindow().peekDecorView());
        }
        View decor = below.isEmpty() ? null : below.remove(below.size() - 1);
        List<View> out = new ArrayList<>();
        List<View> overlays = new ArrayList<>(); // over every app window, whenever they were added
        int start = all.indexOf(decor);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow() && !below.contains(v)) {
                if (params(v).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    overlays.add(v);
                } else if (i >= start) {
                    out.add(v);
                }
            }
        }
        out.addAll(overlays);
        return out;
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    interface Match {
        boolean test(View v);
    }

    /**
     * A visible view of the windows a touch reaches (the top one, and those below while the ones above let
     * touches pass), by id name, else text, description, hint, part of a text; on screen first, then scrolled away.
     */
    public View find(String what) {
        if (what.matches(".+#\\d+")) {
            return nth(what.substring(0, what.lastIndexOf('#')), Integer.parseInt(what.substring(what.lastIndexOf('#') + 1)));
        }
        List<View> windows = windows();
        List<View> touchable = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {
            int flags = params(windows.get(i)).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                touchable.add(windows.get(i));
                if ((flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                    break;
                }
            }
        }
        Match[] matches = {
                v -> what.equals(idName(v)),
                v -> v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()).trim()),
                v -> v.getContentDescription() != null && what.equals(v.getContentDescription().toString().trim()),
                v -> v instanceof TextView && ((TextView) v).getHint() != null && what.equals(((TextView) v).getHint().toString()),
                v -> v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(what),
        };
        for (boolean onScreen : new boolean[]{true, false}) {
            for (Match m : matches) {
                for (View window : touchable) {
                    View v = search(window, m, onScreen);
                    if (v != null) {
                        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                        return v;
                    }
                }
            }
        }
        throw new IllegalStateException("nothing named \"" + what + "\" on screen\n" + screenText());
    }

    /** The text of a text view on screen (as find() names it). */
    public String text(String what) {
        return String.valueOf(((TextView) find(what)).getText());
    }

    /** Whether a view (as find() names it) is on screen. */
    public boolean isShown(String what) {
        try {
            return find(what).isShown();
        } catch (IllegalStateException notOnScreen) {
            return false;
        }
    }

    /** The n-th (1: the first) shown view of this id name in the topmost window that has one, in layout order. */
    private View nth(String name, int n) {
        List<View> found = new ArrayList<>();
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && found.isEmpty(); i--) {
            collect(windows.get(i), name, found);
        }
        if (n < 1 || n > found.size()) {
            throw new IllegalStateException(found.size() + " views named \"" + name + "\" on screen, no #" + n + "\n" + screenText());
        }
        View v = found.get(n - 1);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        return v;
    }

    private static void collect(View v, String name, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (name.equals(idName(v))) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), name, found);
        }
    }

    private static View search(View v, Match m, boolean onScreen) {
        if (!v.isShown()) {
            return null;
        }
        if (m.test(v) && (!onScreen || v.getGlobalVisibleRect(new Rect()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = search(((ViewGroup) v).getChildAt(i), m, onScreen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null; // a generated id
        }
    }

    /** The top activity, then each visible view of each window on screen: id name, class, text. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("== ").append(top == null ? "(no activity)" : top.getClass().getName()).append('\n');
        for (View window : windows()) {
            boolean above = top == null || window != top.getWindow().peekDecorView();
            if (above) {
                sb.append("  -- ").append(windowName(window, top)).append('\n');
            }
            dump(window, sb, above ? 2 : 1);
        }
        return sb.toString();
    }

    /** What a window above the activity is: a dialog (by its DialogFragment if any), a popup, or another window. */
    private static String windowName(View root, Activity top) {
        Object window = ReflectionHelpers.hasField(root.getClass(), "mWindow") ? ReflectionHelpers.getField(root, "mWindow") : null;
        if (!(window instanceof Window)) {
            return root.getClass().getName().contains("Popup") ? "popup" : "window " + params(root).getTitle();
        }
        Object dialog = ((Window) window).getCallback();
        if (top instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() == dialog) {
                    return "dialog " + f.getClass().getName();
                }
            }
        }
        return "dialog " + dialog.getClass().getName();
    }

    /** Lists leaves with an id, text or description, and the groups one can tap or scroll (lists, pagers). */
    private static void dump(View v, StringBuilder sb, int depth) {
        if (!v.isShown()) {
            return;
        }
        String kind = v.getClass().getName();
        boolean group = v instanceof ViewGroup && !(v instanceof WebView);
        if (group ? v.isClickable() || v instanceof AdapterView || kind.contains("RecyclerView") || kind.contains("ViewPager")
                : v instanceof WebView || !kind.endsWith(".Space") && (idName(v) != null || v.getContentDescription() != null
                || v instanceof TextView && ((TextView) v).length() > 0)) {
            boolean offScreen = v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(new Rect());
            sb.append("  ".repeat(depth++)).append(describe(v)).append(offScreen ? " (off screen)" : "").append('\n');
        }
        for (int i = 0; group && i < ((ViewGroup) v).getChildCount(); i++) {
            dump(((ViewGroup) v).getChildAt(i), sb, depth);
        }
    }

    static String describe(View v) {
        String id = idName(v);
        StringBuilder sb = new StringBuilder(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(" \"").append(String.valueOf(t.getText()).replace("\n", "\\n")).append('"');
            if (t.length() == 0 && t.getHint() != null) {
                sb.append(" hint=\"").append(t.getHint()).append('"');
            }
        }
        if (v instanceof CompoundButton) {
            sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof WebView) {
            sb.append(" url=").append(((WebView) v).getUrl());
        }
        if (v.getContentDescription() != null) {
            sb.append(" desc=\"").append(v.getContentDescription()).append('"');
        }
        sb.append(v.isEnabled() ? "" : " (disabled)").append(v.isSelected() && v.isClickable() ? " (selected)" : "");
        return sb.toString();
    }

    private void printScreenIfChanged() {
        String screen = screenText();
        mOut.print(screen.equals(mLastScreen) ? "  (screen unchanged)\n" : screen);
        mLastScreen = screen;
    }

    private static String extras(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getData() == null ? "" : " " + intent.getData());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return sb.toString();
    }

    /** A file named in a step: relative to the directory run.sh was called from (-Dhost.cwd). */
    static File file(String name) {
        return Paths.get(System.getProperty("host.cwd", "")).toAbsolutePath().resolve(name).toFile();
    }
}
