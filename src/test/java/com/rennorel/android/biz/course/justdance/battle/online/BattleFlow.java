/*
 * A JUnit rule for the online battle tests that starts the app signed in. After each test it
 * releases the course service, stops the host and clears three singletons so the next test builds
 * them afresh. Helpers drive this app's screens: opening the lobby, creating a room, typing a
 * code, and reading and tapping the app's alert. call and data let the tokens P2 and P3 act as
 * other players by having the host's backend answer a path and form. lastRequest and served read
 * the backend's request log to check what this app sent.
 */
package com.rennorel.android.biz.course.justdance.battle.online;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rennorel.android.biz.course.justdance.battle.online.page.YSLNHomeActivity;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.http.BizRequest;
import com.rennorel.host.Host;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared part of the online battle tests: the app signed in as the seeded user 10001
 * (stubs/backend/data/users.json), the lobby opened as the app's entries open it, and other
 * players (seeded in stubs/backend/data/battle.json) acting through the same endpoints.
 */
class BattleFlow extends ExternalResource {
    static final String PKG = "com.rennorel.android.biz.course.justdance.battle.online.page.";
    static final String HOME = PKG + "YSLNHomeActivity";
    static final String ROOM = PKG + "YSLNRoomActivity";
    static final String COURSE = PKG + "YSLNCourseActivity";
    static final String REPORT = PKG + "YSLNReportActivity";
    /**
     * Tokens of two other players, which call sends as the token field.
     */
    static final String P2 = "tok-10002-demo";
    static final String P3 = "tok-10003-demo";

    final Host host = new Host(System.out);

    /** Signs the user in (the app's saved login) and starts the app at its launcher. */
    @Override
    protected void before() throws Exception {
        Host.signedIn();
        host.start(null);
    }

    /**
     * Stops the servers and forgets the app's singletons, as a new process would: the next test
     * of this JVM talks to its own backend (the HTTP client keeps the host it was made with).
     */
    @Override
    protected void after() {
        // Released while the host still runs and before its static field is cleared below.
        YSLNCourseService.getInstance().release();
        host.stop();
        // Fields are cleared by name through reflection, so these strings must match the fields of
        // the classes; a renamed field fails here at run time.
        ReflectionHelpers.setStaticField(BizRequest.class, "mInstance", null);
        ReflectionHelpers.setStaticField(YSLNCourseService.class, "instance", null);
        ReflectionHelpers.setStaticField(YSLNPlayerManager.class, "instance", null);
    }

    /** The lobby, as the dance home's "friends PK" entry opens it (no course). */
    void openLobby() throws Exception {
        // Starts the lobby only when it is not already on top, so calling openLobby twice opens
        // one lobby.
        if (!host.topName().equals(HOME)) {
            YSLNHomeActivity.start(host.top(), -1);
            host.settle();
        }
        host.waitUntil(() -> host.topName().equals(HOME), 2000);
    }

    /** Creates a room from the lobby; answers its pin code. */
    String createRoom() throws Exception {
        openLobby();
        tap("iv_create_room");
        // The pin counts only once the room page shows its four-digit code, such as "房间号 1234".
        host.waitUntil(() -> host.topName().equals(ROOM) && host.text("tv_ysln_room_pin_code").matches("房间号 \\d{4}"), 3000);
        host.waitFor(1100);
        // Keeps only the digits: "房间号 1234" gives "1234".
        return host.text("tv_ysln_room_pin_code").replaceAll("\\D", "");
    }

    void tap(String what) {
        // Every tap here is followed by a settle, so the app has handled the click before the next
        // step.
        host.tap(what);
        host.settle();
    }

    /** Types a room code one digit at a time, as the keyboard sends it. */
    void typeCode(String code) {
        // One type call and one settle per character, so the app handles each digit as it comes
        // rather than the whole code at once.
        for (char c : code.toCharArray()) {
            host.type("et_room_code", String.valueOf(c));
            host.settle();
        }
    }

    /** The text of the app's alert (AlertManager) shown on the top screen, or "". */
    String alertText() {
        // Searches the top activity's fragments for a DialogFragment with a dialog and answers the
        // first whose content view is a TextView; the top must be a FragmentActivity or the cast
        // fails.
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View content = ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(com.rennorel.android.R.id.tv_core_alert_content);
                if (content instanceof TextView) {
                    return String.valueOf(((TextView) content).getText());
                }
            }
        }
        return "";
    }

    /** Taps a button of the app's alert: tv_core_alert_positive or tv_core_alert_negative. */
    void alertTap(String button) {
        // The view id is looked up by name in the app's resources; the first open dialog holding
        // that view is clicked and settled, and if there is none the method throws.
        int id = host.application().getResources().getIdentifier(button, "id", "com.rennorel.android");
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(id) != null) {
                ((androidx.fragment.app.DialogFragment) f).getDialog().findViewById(id).performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no alert with " + button);
    }

    /** Another player's request, as its app would make it. */
    JsonObject call(String token, String path, String... kv) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("token", token);
        form.put("requestTS", String.valueOf(System.currentTimeMillis()));
        // kv is read as key, value pairs after token and requestTS; an odd count throws on the
        // missing value.
        for (int i = 0; i < kv.length; i += 2) {
            form.put(kv[i], kv[i + 1]);
        }
        return host.backend.answer(path, form);
    }

    JsonObject data(String token, String path, String... kv) {
        JsonObject answer = call(token, path, kv);
        // Only statusCode A0000 passes; any other answer fails the test with the path and the
        // whole answer.
        if (!"A0000".equals(answer.get("statusCode").getAsString())) {
            throw new AssertionError(path + " " + answer);
        }
        // An answer without a data object gives an empty JsonObject rather than null.
        return answer.has("data") && answer.get("data").isJsonObject() ? answer.getAsJsonObject("data") : new JsonObject();
    }

    /** The last request the backend served to this path (path and fields). */
    String lastRequest(String path) {
        List<String> served = host.backend.log;
        synchronized (served) {
            // Scans from the end, so the newest matching line wins.
            for (int i = served.size() - 1; i >= 0; i--) {
                // Spaces around the path keep one path from matching inside another: " room/status
                // " is not found in a line for room/user/status.
                if (served.get(i).contains(" " + path + " ")) {
                    return served.get(i);
                }
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** Whether the backend has served a request to this path whose fields contain {@code part}. */
    boolean served(String path, String part) {
        List<String> served = host.backend.log;
        synchronized (served) {
            for (String line : served) {
                if (line.contains(" " + path + " ") && line.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }
}
