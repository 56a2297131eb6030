/*
 * Stand-in for the TV of offline battles (not the real TV app): the dance room a TV opens on the
 * local network, as the phone's YSXJRequest (form POSTs to http://ip:port/dance/...) and
 * YSXJWebSocketManager (AndroidAsync websocket ws://ip:port/push?token=...) talk to it. A separate
 * server from Backend, on 127.0.0.1 and a free port (or -Dtv.port), with its own small HTTP/1.1 and
 * websocket (RFC 6455) handling on plain sockets.
 *
 * The room: up to 4 players, one per token; a player comes in with its websocket (or its first
 * request) and leaves when the websocket closes; each gets a colour. dance/postUserInfo names the
 * player, dance/postReady marks it ready (cancelReady=1: not ready). Once every player in the room
 * is ready the TV runs a battle: 2000 (lock, a countdown of countdownMs), 3000 (dancing: the course
 * plays for its danceDuration; the TV pushes its timeline, message type 4 {current, total} in ms,
 * every timelineEveryMs and on a type-4 request), then 4000 (finished): the report ranks the
 * battle's players by the scores their phones sent (type 1 grooves: totalScore, status 1 perfect /
 * 2 good / 3 miss, comboCount, isDancer, isDanceQueen); type 2 skeletons are counted. Every change
 * of the battle status is pushed too (type 5 {battleStatus, battleId, ts}). Room status for a
 * joining phone: 1 may join, 1004 full, 1005 locked (a battle is running).
 * Answers carry the app's envelope: {statusCode "A0000", userHint, messageType, data}.
 * The QR code / deep link of the room carry ip=127.0.0.1 and the port: qrText(), deepLink().
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A daemon accept thread hands each socket to a cached pool, where serve parses the request line
 * and headers itself, then either upgrades /push to a websocket read loop or answers one HTTP
 * request and closes. All room and battle state is guarded by this object's monitor, and Conn.send
 * is synchronized per connection so clock pushes and replies never interleave frames. maybeStart
 * runs after a ready request or a player leaving, and hands dance, tick and finish to the single
 * clock thread. Each setStatus pushes type 5 to every socket. start must run before port, qrText,
 * deepLink or a course answer.
 */
public class TvServer {

    public static final int ROOM_OPEN = 1;
    public static final int ROOM_FULL = 1004;
    public static final int ROOM_LOCKED = 1005;
    public static final int BATTLE_IDLE = 1;
    public static final int BATTLE_LOCK = 2000;
    public static final int BATTLE_PLAY = 3000;
    public static final int BATTLE_FINISH = 4000;
    public static final int MAX_PLAYERS = 4;
    static final String[] COLORS = {"F63269", "2DB7F5", "FFC93C", "34C759"};
    static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** Countdown before the dance, and how often the TV pushes its timeline (ms). */
    public volatile long countdownMs = 3000;
    public volatile long timelineEveryMs = 1000;
    /** One line per request / message served. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean quiet;

    static class Player {
        String token;
        int userId;
        String userName = "";
        String avatarUrl = "";
        String color;
        boolean ready;
        Conn socket;
        // the current battle
        float totalScore;
        int perfect;
        int good;
        int miss;
        int dancers;
        int maxCombo;
        boolean queen;
        int skeletons;
    }

    /** One websocket connection. */
    class Conn {
        final Socket socket;
        final OutputStream out;
        final String token;

        Conn(Socket socket, String token) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.token = token;
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int i = 7; i >= 0; i--) {
                    frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
            }
            frame.write(payload);
            out.write(frame.toByteArray());
            out.flush();
        }

        void sendText(String text) {
            try {
                send(1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Map<String, Player> mPlayers = new LinkedHashMap<>();
    private final List<Player> mBattlePlayers = new ArrayList<>();
    private final JsonObject mCourse;
    private final byte[] mCover;
    private int mBattleStatus = BATTLE_IDLE;
    private int mBattleCount;
    private String mBattleId = "";
    private long mStatusTs;
    private long mDanceStartMs;
    private JsonObject mReport;
    private ScheduledFuture<?> mNext;
    private ScheduledFuture<?> mTimeline;

    private ServerSocket mServer;
    private ExecutorService mConnections;
    private ScheduledExecutorService mClock;

    public TvServer() {
        this(new File("stubs/backend/data/tv"));
    }

    /** dir: course.json (the TV's dance; "{tv}" in it becomes this TV's address) and cover.png. */
    public TvServer(File dir) {
        try {
            mCourse = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "course.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            mCover = Files.readAllBytes(new File(dir, "cover.png").toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts listening on 127.0.0.1 (port -Dtv.port, else a free one); returns the port. */
    public int start() throws IOException {
        mServer = new ServerSocket(Integer.getInteger("tv.port", 0), 50, InetAddress.getByName("127.0.0.1"));
        mConnections = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tv-connection");
            t.setDaemon(true);
            return t;
        });
        mClock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tv-clock");
            t.setDaemon(true);
            return t;
        });
        Thread accept = new Thread(this::acceptLoop, "tv-accept");
        accept.setDaemon(true);
        accept.start();
        print("TV room on 127.0.0.1:" + port() + " (QR code: " + qrText() + ")");
        return port();
    }

    public void stop() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException ignored) {
        }
        dropConnections();
        if (mClock != null) {
            mClock.shutdownNow();
        }
        if (mConnections != null) {
            mConnections.shutdownNow();
        }
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The room's QR code text, as the TV shows it. */
    public String qrText() {
        return "http://127.0.0.1:" + port() + "/join?ip=127.0.0.1&port=" + port();
    }

    /** A deep link to the room (LinkedME link: channel, and control params source=xj, ip, port). */
    public String deepLink() {
        return "https://lkme.example/tv?channel=tv_room&source=xj&ip=127.0.0.1&port=" + port();
    }

    /** The TV loses the network: every websocket is closed. */
    public void dropConnections() {
        List<Conn> conns = new ArrayList<>();
        synchronized (this) {
            for (Player p : mPlayers.values()) {
                if (p.socket != null) {
                    conns.add(p.socket);
                }
            }
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    public synchronized int battleStatus() {
        return mBattleStatus;
    }

    public synchronized int playerCount() {
        return mPlayers.size();
    }

    /** The last report (null before the first battle ends). */
    public synchronized JsonObject report() {
        return mReport == null ? null : mReport.deepCopy();
    }

    // ------------------------------------------------------------------ connections

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                mConnections.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                socket.close();
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> query = Backend.parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
            if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && "/push".equals(path)) {
                webSocket(socket, in, headers, query.getOrDefault("token", ""));
                return;
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = readN(in, length);
            OutputStream out = socket.getOutputStream();
            if ("GET".equals(method) && "/cover.png".equals(path)) {
                print("GET " + path);
                reply(out, 200, "image/png", mCover);
            } else if ("POST".equals(method) && path.startsWith("/dance/")) {
                Map<String, String> form = Backend.parseForm(new String(body, StandardCharsets.UTF_8));
                String name = path.substring(1);
                print("POST " + name + " " + form);
                reply(out, 200, "application/json; charset=utf-8",
                        Backend.GSON.toJson(answer(name, form)).getBytes(StandardCharsets.UTF_8));
            } else {
                print(method + " " + target + " (not served)");
                reply(out, 404, "text/plain", new byte[0]);
            }
            socket.close();
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') {
                String s = line.toString(StandardCharsets.ISO_8859_1);
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readN(InputStream in, long n) throws IOException {
        byte[] bytes = new byte[(int) n];
        int off = 0;
        while (off < n) {
            int r = in.read(bytes, off, (int) n - off);
            if (r < 0) {
                throw new IOException("connection closed");
            }
            off += r;
        }
        return bytes;
    }

    private void webSocket(Socket socket, InputStream in, Map<String, String> headers, String token) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((headers.getOrDefault("sec-websocket-key", "") + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Accept: ").append(accept).append("\r\n");
        if (headers.containsKey("sec-websocket-protocol")) {
            head.append("Sec-WebSocket-Protocol: ").append(headers.get("sec-websocket-protocol").split(",")[0].trim()).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Conn conn = new Conn(socket, token);
        Conn previous;
        synchronized (this) {
            Player p = playerFor(token);
            if (p == null) {
                print("ws " + tokenName(token) + " refused: the room is full");
                conn.close();
                return;
            }
            previous = p.socket;
            p.socket = conn;
        }
        print("ws open " + tokenName(token));
        if (previous != null) {
            previous.close();
        }
        pushStatus(conn);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) {
                    len = ((long) in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = (b1 & 0x80) != 0 ? readN(in, 4) : null;
                byte[] payload = readN(in, len);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                if (opcode == 8) { // close
                    conn.send(8, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    break;
                } else if (opcode == 9) { // ping: pong with the same text
                    conn.send(10, payload);
                } else if (opcode == 10) { // pong
                    continue;
                } else {
                    if (opcode != 0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    if (fin) {
                        if (messageOpcode == 1) {
                            onMessage(conn, message.toString(StandardCharsets.UTF_8));
                        }
                        message.reset();
                    }
                }
            }
        } catch (IOException ignored) {
            // the connection dropped
        } finally {
            conn.close();
            boolean current;
            synchronized (this) {
                Player p = mPlayers.get(token);
                current = p != null && p.socket == conn;
                if (current) {
                    mPlayers.remove(token);
                    mBattlePlayers.remove(p);
                }
            }
            if (current) {
                print("ws closed " + tokenName(token) + ": left the room");
                maybeStart();
            }
        }
    }

    // ------------------------------------------------------------------ the room

    /** The player of a token, joining if there is room (null: the room is full). */
    private Player playerFor(String token) {
        Player p = mPlayers.get(token);
        if (p != null || mPlayers.size() >= MAX_PLAYERS) {
            return p;
        }
        p = new Player();
        p.token = token;
        for (String color : COLORS) {
            boolean used = false;
            for (Player other : mPlayers.values()) {
                used |= color.equals(other.color);
            }
            if (!used) {
                p.color = color;
                break;
            }
        }
        mPlayers.put(token, p);
        return p;
    }

    private static String tokenName(String token) {
        return "token=" + token;
    }

    private static JsonObject envelope(JsonElement data) {
        JsonObject env = new JsonObject();
        env.addProperty("statusCode", Backend.OK);
        env.add("userHint", JsonNull.INSTANCE);
        env.addProperty("messageType", 0);
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        return env;
    }

    JsonObject answer(String name, Map<String, String> form) {
        String token = form.getOrDefault("token", "");
        JsonElement data;
        boolean start = false;
        synchronized (this) {
            switch (name) {
                case "dance/getRoomStatus": {
                    JsonObject room = new JsonObject();
                    boolean running = mBattleStatus == BATTLE_LOCK || mBattleStatus == BATTLE_PLAY;
                    Player p = mPlayers.get(token);
                    int status = ROOM_OPEN;
                    if (running && (p == null || !mBattlePlayers.contains(p))) {
                        status = ROOM_LOCKED;
                    } else if (p == null && mPlayers.size() >= MAX_PLAYERS) {
                        status = ROOM_FULL;
                    }
                    room.addProperty("roomStatus", status);
                    data = room;
                    break;
                }
                case "dance/getBattleStatus":
                    data = statusJson();
                    break;
                case "dance/getCourseModel":
                    data = course();
                    break;
                case "dance/postUserInfo": {
                    Player p = playerFor(token);
                    if (p == null) {
                        data = null;
                        break;
                    }
                    try {
                        p.userId = Integer.parseInt(form.getOrDefault("userId", "0"));
                    } catch (NumberFormatException e) {
                        p.userId = 0;
                    }
                    p.userName = form.getOrDefault("userName", "");
                    p.avatarUrl = form.getOrDefault("avatarUrl", "");
                    data = playerJson(p);
                    break;
                }
                case "dance/postReady": {
                    Player p = playerFor(token);
                    if (p == null) {
                        data = null;
                        break;
                    }
                    p.ready = !"1".equals(form.get("cancelReady"));
                    start = p.ready;
                    data = playerJson(p);
                    break;
                }
                case "dance/getPlayerInfo": {
                    JsonArray players = new JsonArray();
                    for (Player p : mPlayers.values()) {
                        players.add(playerJson(p));
                    }
                    data = players;
                    break;
                }
                case "dance/getReportModel":
                    data = mBattleStatus == BATTLE_FINISH && mReport != null ? mReport.deepCopy() : null;
                    break;
                default: {
                    JsonObject env = new JsonObject();
                    env.addProperty("statusCode", "A0404");
                    env.addProperty("userHint", "unknown endpoint " + name);
                    return env;
                }
            }
        }
        if (start) {
            maybeStart();
        }
        return envelope(data);
    }

    private JsonObject course() {
        String tv = "http://127.0.0.1:" + port() + "/";
        return JsonParser.parseString(mCourse.toString().replace("{tv}", tv)).getAsJsonObject();
    }

    private long durationMs() {
        return (long) (mCourse.get("danceDuration").getAsDouble() * 1000);
    }

    private JsonObject playerJson(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", p.userId);
        o.addProperty("userName", p.userName);
        o.addProperty("avatarUrl", p.avatarUrl);
        o.addProperty("userColor", p.color);
        boolean playing = (mBattleStatus == BATTLE_LOCK || mBattleStatus == BATTLE_PLAY) && mBattlePlayers.contains(p);
        o.addProperty("userRoomStatus", playing ? 4 : p.ready ? 1 : 2);
        return o;
    }

    private JsonObject statusJson() {
        JsonObject o = new JsonObject();
        o.addProperty("battleStatus", mBattleStatus);
        o.addProperty("battleId", mBattleId);
        o.addProperty("ts", mStatusTs);
        return o;
    }

    // ------------------------------------------------------------------ the battle

    /** Starts a battle once every player of the room is ready (and none is running). */
    private void maybeStart() {
        synchronized (this) {
            if (mBattleStatus == BATTLE_LOCK || mBattleStatus == BATTLE_PLAY || mPlayers.isEmpty()) {
                return;
            }
            for (Player p : mPlayers.values()) {
                if (!p.ready) {
                    return;
                }
            }
            mBattleCount++;
            mBattleId = "battle-" + mBattleCount;
            mBattlePlayers.clear();
            for (Player p : mPlayers.values()) {
                p.totalScore = 0;
                p.perfect = p.good = p.miss = p.dancers = p.maxCombo = p.skeletons = 0;
                p.queen = false;
                mBattlePlayers.add(p);
            }
            mReport = null;
            setStatus(BATTLE_LOCK);
            mNext = mClock.schedule(this::dance, countdownMs, TimeUnit.MILLISECONDS);
        }
    }

    private void dance() {
        synchronized (this) {
            if (mBattleStatus != BATTLE_LOCK) {
                return;
            }
            mDanceStartMs = System.currentTimeMillis();
            setStatus(BATTLE_PLAY);
            mTimeline = mClock.scheduleAtFixedRate(this::tick, 0, timelineEveryMs, TimeUnit.MILLISECONDS);
        }
    }

    private void tick() {
        synchronized (this) {
            if (mBattleStatus != BATTLE_PLAY) {
                return;
            }
            long current = System.currentTimeMillis() - mDanceStartMs;
            if (current >= durationMs()) {
                finish();
                return;
            }
            pushAll(message(4, timeline(current)));
        }
    }

    private JsonObject timeline(long current) {
        JsonObject t = new JsonObject();
        t.addProperty("current", Math.max(1, Math.min(current, durationMs())));
        t.addProperty("total", durationMs());
        return t;
    }

    private void finish() {
        if (mTimeline != null) {
            mTimeline.cancel(false);
            mTimeline = null;
        }
        List<Player> ranked = new ArrayList<>(mBattlePlayers);
        ranked.sort((a, b) -> Float.compare(b.totalScore, a.totalScore));
        JsonObject report = new JsonObject();
        report.add("course", course());
        JsonArray list = new JsonArray();
        StringBuilder line = new StringBuilder("battle " + mBattleId + " finished:");
        for (int i = 0; i < ranked.size(); i++) {
            Player p = ranked.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("userId", p.userId);
            row.addProperty("courseId", mCourse.get("courseId").getAsInt());
            row.addProperty("courseStyle", 5);
            row.addProperty("courseScore", p.totalScore);
            row.addProperty("currentRank", i + 1);
            JsonObject user = new JsonObject();
            user.addProperty("userId", p.userId);
            user.addProperty("userName", p.userName);
            user.addProperty("avatarUrl", p.avatarUrl);
            row.add("user", user);
            JsonObject info = new JsonObject();
            info.addProperty("playerColor", p.color);
            info.addProperty("dancerCount", p.dancers);
            info.addProperty("comboCount", p.maxCombo);
            info.addProperty("perfectCount", p.perfect);
            info.addProperty("goodCount", p.good);
            info.addProperty("missCount", p.miss);
            info.addProperty("dancingQueen", p.queen);
            row.add("danceCompleteInfo", info);
            list.add(row);
            line.append(String.format(Locale.ROOT, " #%d %s score %.1f (perfect %d, good %d, miss %d, combo %d%s, skeletons %d)",
                    i + 1, p.userName, p.totalScore, p.perfect, p.good, p.miss, p.maxCombo, p.queen ? ", WLQK" : "", p.skeletons));
        }
        report.add("courseReportList", list);
        mReport = report;
        for (Player p : mPlayers.values()) {
            p.ready = false;
        }
        print(line.toString());
        setStatus(BATTLE_FINISH);
    }

    private void setStatus(int status) {
        mBattleStatus = status;
        mStatusTs = Math.max(System.currentTimeMillis(), mStatusTs + 1);
        print("battle status " + status + " " + mBattleId);
        pushAll(message(5, statusJson()));
    }

    private void pushStatus(Conn conn) {
        String text;
        synchronized (this) {
            text = message(5, statusJson());
        }
        conn.sendText(text);
    }

    private static String message(int type, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("messageType", type);
        m.add("data", data);
        return m.toString();
    }

    private void pushAll(String text) {
        for (Player p : mPlayers.values()) {
            if (p.socket != null) {
                p.socket.sendText(text);
            }
        }
    }

    private void onMessage(Conn conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            print("ws " + tokenName(conn.token) + " sent no JSON object: " + text);
            return;
        }
        int type = m.has("messageType") ? m.get("messageType").getAsInt() : 0;
        JsonObject data = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
        synchronized (this) {
            Player p = mPlayers.get(conn.token);
            boolean scoring = p != null && mBattlePlayers.contains(p) && (mBattleStatus == BATTLE_LOCK || mBattleStatus == BATTLE_PLAY);
            switch (type) {
                case 1: // a judged groove
                    print("ws " + tokenName(conn.token) + " type 1 groove " + data);
                    if (scoring) {
                        p.totalScore = data.has("totalScore") ? data.get("totalScore").getAsFloat() : p.totalScore;
                        int status = data.has("status") ? data.get("status").getAsInt() : 3;
                        if (status == 1) {
                            p.perfect++;
                        } else if (status == 2) {
                            p.good++;
                        } else {
                            p.miss++;
                        }
                        if (data.has("isDancer") && data.get("isDancer").getAsBoolean()) {
                            p.dancers++;
                        }
                        if (data.has("comboCount")) {
                            p.maxCombo = Math.max(p.maxCombo, data.get("comboCount").getAsInt());
                        }
                        if (data.has("isDanceQueen") && data.get("isDanceQueen").getAsBoolean()) {
                            p.queen = true;
                        }
                    }
                    break;
                case 2: // a skeleton: counted (the first of a battle printed)
                    if (scoring) {
                        if (p.skeletons == 0) {
                            print("ws " + tokenName(conn.token) + " type 2 skeleton " + data);
                        }
                        p.skeletons++;
                    }
                    break;
                case 4: // a timeline request
                    print("ws " + tokenName(conn.token) + " type 4 timeline request");
                    if (mBattleStatus == BATTLE_PLAY) {
                        conn.sendText(message(4, timeline(System.currentTimeMillis() - mDanceStartMs)));
                    }
                    break;
                default:
                    print("ws " + tokenName(conn.token) + " type " + type + " " + data);
            }
        }
    }

    private void print(String line) {
        log.add(line);
        if (!quiet) {
            System.out.println("[tv] " + line);
        }
    }
}
