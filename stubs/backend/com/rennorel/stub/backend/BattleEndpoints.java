/*
 * Stand-in for the backend's online battle endpoints (not the real server): PK rooms with real
 * state. A room has four seats, the owner in seat 0 and up to 3 players; each seat has a colour
 * (empty seats too), a status (1 ready, 2 not ready, 3 offline, 4 playing) and the quick-chat
 * messages of its player. Room status: 1 waiting, 2 full, 3 locked (a game is running).
 * room/online/create, room/user/join (4-digit pin), room/status (poll), room/course/change (owner),
 * room/user/status (ready / not ready, colour), room/user/send (chat), room/user/kickout (owner),
 * room/user/exit (the owner leaving closes the room), course/pk/list, game/start (owner: waiting or
 * full -> locked, a new game), game/user/report (live score; answers everyone's scores),
 * game/user/exit (leave the dance, back to the room), game/report (ranking of a game).
 * A game finishes (locked -> waiting/full) once every player of it has completed the dance
 * (course/dance/complete, served by DanceEndpoints, whose reports in "danceReports" are read here)
 * or left it, or when the dance's length plus a grace time has passed. Every room answer echoes
 * the request's requestTS. Any second player (a test, a simulated player) uses the same endpoints
 * with its own token: data/battle.json seeds such players into "users" and the seat colours.
 * Error codes as the app reads them: A1201 room closed / no such room, A1211 kicked out by the
 * owner (also: not everyone ready at start), A1214 join refused (full or playing) or a request from
 * someone not in the room, A1205 only the owner may, A1206 not while a game runs, A1207 no such
 * player, A1210 fewer than 2 players.
 * For runs without a test (bash run.sh steps.txt "" -Dbattle.friend=join|host), Friend is the first
 * seeded player on another phone: "join" sits down in the room the app opens, "host" opens a room
 * (its pin printed) and starts the game once everyone is ready; both chat once, get ready, report a
 * live score every 5 s and complete the dance when its time is up. Kicked or closed out, it stays out.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BattleEndpoints {

    public static final int SEATS = 4;
    public static final int ROOM_WAIT = 1;
    public static final int ROOM_FULL = 2;
    public static final int ROOM_LOCK = 3;
    public static final int PLAYER_READY = 1;
    public static final int PLAYER_NOT_READY = 2;
    public static final int PLAYER_OFFLINE = 3;
    public static final int PLAYER_PLAYING = 4;

    static class Seat {
        int userId;
        String color;
        int status = PLAYER_NOT_READY;
        long lastSeen;
    }

    static class Message {
        int seq;
        int userId;
        String text;
    }

    static class Game {
        int gameId;
        int courseId;
        long startTs;
        long endTs;
        Set<Integer> players = new LinkedHashSet<>();
        Set<Integer> exited = new HashSet<>();
        /** userId -> {courseScore, ts, dancingQueen} of the latest live report. */
        Map<Integer, JsonObject> scores = new HashMap<>();
    }

    static class Room {
        int roomId;
        String pinCode;
        int status = ROOM_WAIT;
        int courseId;
        Seat[] seats = new Seat[SEATS];
        List<Message> messages = new ArrayList<>();
        /** Last message seq each user has been shown. */
        Map<Integer, Integer> seenSeq = new HashMap<>();
        Set<Integer> kicked = new HashSet<>();
        Game game;
        List<Game> games = new ArrayList<>();
        boolean closed;
    }

    static class Rooms {
        Backend backend;
        final Map<Integer, Room> byId = new LinkedHashMap<>();
        int nextRoomId;
        int nextGameId;
        int nextSeq;
        Random random;
    }

    public static void register(Backend b) {
        JsonObject seed = settings(b);
        // the simulated players sign in like any user
        if (seed.has("players")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("players").entrySet()) {
                if (!b.table("users").has(e.getKey())) {
                    b.table("users").add(e.getKey(), e.getValue().deepCopy());
                }
            }
        }
        Rooms rooms = new Rooms();
        rooms.backend = b;
        rooms.nextRoomId = intOf(seed, "firstRoomId", 500);
        rooms.nextGameId = intOf(seed, "firstGameId", 800);
        rooms.random = new Random(intOf(seed, "pinSeed", 8));

        String friend = System.getProperty("battle.friend", "");
        if (!friend.isEmpty()) {
            Thread thread = new Thread(new Friend(b, rooms, seed.getAsJsonObject("players").entrySet().iterator().next()
                    .getValue().getAsJsonObject(), "host".equals(friend)), "battle-friend");
            thread.setDaemon(true);
            thread.start();
        }

        b.on("course/pk/list", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
                JsonObject dance = e.getValue().getAsJsonObject();
                if (dance.has("pkDance") && dance.get("pkDance").getAsBoolean()
                        && DanceEndpoints.danceStatus(b, user, dance) != DanceEndpoints.STATUS_OFFLINE) {
                    list.add(DanceEndpoints.servedDance(b, user, dance));
                }
            }
            JsonObject data = new JsonObject();
            data.add("pkCourseList", list);
            return data;
        });

        b.on("room/online/create", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                leaveAll(rooms, me);
                int courseId = form.containsKey("courseId") ? (int) number(form.get("courseId")) : 0;
                JsonObject dance = courseId > 0 ? playableDance(b, user, courseId) : firstPkDance(b, user);
                Room room = new Room();
                room.roomId = rooms.nextRoomId++;
                room.pinCode = newPin(rooms);
                room.courseId = dance.get("courseId").getAsInt();
                JsonArray colors = seed.getAsJsonArray("colors");
                for (int i = 0; i < SEATS; i++) {
                    room.seats[i] = new Seat();
                    room.seats[i].color = colors.get(i % colors.size()).getAsString();
                }
                Seat owner = room.seats[0];
                owner.userId = me;
                owner.status = PLAYER_READY; // the owner starts the game, so counts as ready
                owner.lastSeen = System.currentTimeMillis();
                room.seenSeq.put(me, 0);
                rooms.byId.put(room.roomId, room);
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("room/user/join", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                String pin = form.getOrDefault("roomPinCode", "");
                Room room = null;
                for (Room r : rooms.byId.values()) {
                    if (!r.closed && r.pinCode.equals(pin)) {
                        room = r;
                    }
                }
                if (room == null) {
                    throw new Backend.Failure("A1201", "房间不存在，请检查房间号");
                }
                if (seatOf(room, me) < 0) {
                    if (room.status == ROOM_LOCK) {
                        throw new Backend.Failure("A1214", "房间正在游戏中，暂时不能加入");
                    }
                    int free = -1;
                    for (int i = 1; i < SEATS && free < 0; i++) {
                        if (room.seats[i].userId <= 0) {
                            free = i;
                        }
                    }
                    if (free < 0) {
                        throw new Backend.Failure("A1214", "该房间人数已满，不允许加入房间");
                    }
                    leaveAll(rooms, me);
                    room.kicked.remove(me);
                    Seat seat = room.seats[free];
                    seat.userId = me;
                    seat.status = PLAYER_NOT_READY;
                    room.seenSeq.put(me, rooms.nextSeq);
                    updateRoomStatus(room);
                }
                touch(room, me);
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("room/status", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                Room room = member(rooms, form, userId(user));
                return answer(b, rooms, room, userId(user), form);
            }
        });

        b.on("room/course/change", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                Room room = owned(rooms, form, userId(user), "只有房主可以换舞");
                if (room.status == ROOM_LOCK) {
                    throw new Backend.Failure("A1206", "游戏中不能换舞");
                }
                room.courseId = playableDance(b, user, Backend.intField(form, "courseId")).get("courseId").getAsInt();
                return answer(b, rooms, room, userId(user), form);
            }
        });

        b.on("room/user/status", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = member(rooms, form, me);
                if (room.status == ROOM_LOCK) {
                    throw new Backend.Failure("A1206", "游戏中不能更改状态");
                }
                Seat seat = room.seats[seatOf(room, me)];
                int status = Backend.intField(form, "userStatus");
                if (status != PLAYER_READY && status != PLAYER_NOT_READY) {
                    throw new Backend.Failure("A0400", "bad field userStatus");
                }
                if (seat != room.seats[0]) {
                    seat.status = status;
                }
                String color = form.get("playerColor");
                if (color != null && !color.isEmpty()) {
                    color = color.replace("#", "");
                    boolean taken = false;
                    for (Seat other : room.seats) {
                        taken |= other != seat && color.equalsIgnoreCase(other.color);
                    }
                    if (!taken) {
                        seat.color = color;
                    }
                }
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("room/user/send", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = member(rooms, form, me);
                String text = form.getOrDefault("message", "").trim();
                if (text.isEmpty()) {
                    throw new Backend.Failure("A0400", "消息不能为空");
                }
                Message message = new Message();
                message.seq = ++rooms.nextSeq;
                message.userId = me;
                message.text = text;
                room.messages.add(message);
                return "success";
            }
        });

        b.on("room/user/kickout", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = owned(rooms, form, me, "只有房主可以踢人");
                if (room.status == ROOM_LOCK) {
                    throw new Backend.Failure("A1206", "游戏中不能踢人");
                }
                int target = Backend.intField(form, "userId");
                int seat = seatOf(room, target);
                if (seat <= 0) {
                    throw new Backend.Failure("A1207", "被踢除的用户不存在");
                }
                room.seats[seat].userId = 0;
                room.seats[seat].status = PLAYER_NOT_READY;
                room.kicked.add(target);
                updateRoomStatus(room);
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("room/user/exit", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = member(rooms, form, me);
                leave(rooms, room, me);
                return "success";
            }
        });

        b.on("game/start", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = owned(rooms, form, me, "只有房主可以开始游戏");
                if (room.status == ROOM_LOCK) {
                    throw new Backend.Failure("A1206", "游戏已经开始");
                }
                List<Integer> players = new ArrayList<>();
                boolean allReady = true;
                for (Seat seat : room.seats) {
                    if (seat.userId > 0) {
                        players.add(seat.userId);
                        allReady &= seat.status == PLAYER_READY;
                    }
                }
                if (players.size() < 2) {
                    throw new Backend.Failure("A1210", "需要2个及以上玩家才能开始游戏");
                }
                if (!allReady) {
                    throw new Backend.Failure("A1211", "其他玩家未准备完毕");
                }
                JsonObject dance = storedDance(b, room.courseId);
                for (int player : players) {
                    JsonObject record = b.table("users").getAsJsonObject(String.valueOf(player));
                    if (record != null && DanceEndpoints.danceStatus(b, record, dance) != DanceEndpoints.STATUS_OPEN) {
                        throw new Backend.Failure("A0403", "有玩家还未解锁这支舞");
                    }
                }
                Game game = new Game();
                game.gameId = rooms.nextGameId++;
                game.courseId = room.courseId;
                game.startTs = System.currentTimeMillis();
                game.endTs = game.startTs + intOf(dance, "danceDuration", 60) * 1000L + intOf(seed, "gameGraceMs", 60000);
                game.players.addAll(players);
                room.game = game;
                room.games.add(game);
                room.status = ROOM_LOCK;
                for (Seat seat : room.seats) {
                    if (seat.userId > 0) {
                        seat.status = PLAYER_PLAYING;
                    }
                }
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("game/user/report", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = member(rooms, form, me);
                Game game = gameOf(room, form);
                if (game == null || !game.players.contains(me)) {
                    throw new Backend.Failure("A1214", "不在这局游戏中");
                }
                JsonObject score = new JsonObject();
                score.addProperty("courseScore", (float) number(form.get("courseScore")));
                score.addProperty("ts", (float) number(form.get("ts")));
                JsonObject info = parseObject(form.get("danceCompleteInfo"));
                score.addProperty("dancingQueen", info != null && info.has("dancingQueen") && info.get("dancingQueen").getAsBoolean());
                game.scores.put(me, score);
                JsonArray users = new JsonArray();
                for (int player : game.players) {
                    JsonObject model = person(b, room, player);
                    JsonObject live = game.scores.get(player);
                    if (live == null) {
                        live = new JsonObject();
                        live.addProperty("courseScore", 0f);
                        live.addProperty("ts", 0f);
                        live.addProperty("dancingQueen", false);
                    }
                    model.add("danceOnlineBattleData", live.deepCopy());
                    users.add(model);
                }
                JsonObject data = new JsonObject();
                data.add("userList", users);
                data.addProperty("requestTS", requestTs(form));
                return data;
            }
        });

        b.on("game/user/exit", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            synchronized (rooms) {
                int me = userId(user);
                Room room = member(rooms, form, me);
                Game game = gameOf(room, form);
                if (game != null && room.game == game) {
                    game.exited.add(me);
                    room.seats[seatOf(room, me)].status = seatOf(room, me) == 0 ? PLAYER_READY : PLAYER_NOT_READY;
                    finishIfDone(rooms, room);
                }
                return answer(b, rooms, room, me, form);
            }
        });

        b.on("game/report", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonElement stored = b.table("danceReports").get(form.getOrDefault("courseReportId", ""));
            if (stored == null || intOf(stored.getAsJsonObject(), "userId", 0) != userId(user)) {
                throw new Backend.Failure("A0404", "报告不存在");
            }
            JsonObject mine = stored.getAsJsonObject();
            synchronized (rooms) {
                Room room = null;
                Game game = null;
                for (Room r : rooms.byId.values()) {
                    for (Game g : r.games) {
                        if (g.players.contains(userId(user)) && g.courseId == intOf(mine, "courseId", 0)
                                && mine.get("ts").getAsLong() >= g.startTs && (game == null || g.startTs > game.startTs)) {
                            room = r;
                            game = g;
                        }
                    }
                }
                if (game == null) {
                    throw new Backend.Failure("A0404", "这份报告不属于对战");
                }
                JsonArray list = new JsonArray();
                for (int player : game.players) {
                    JsonObject report = reportOf(b, player, game);
                    if (report == null) {
                        continue;
                    }
                    JsonObject row = report.deepCopy();
                    JsonObject person = person(b, room, player);
                    person.addProperty("userName", displayName(b, player));
                    row.add("user", person);
                    list.add(row);
                }
                JsonObject data = new JsonObject();
                data.add("course", DanceEndpoints.servedDance(b, user, storedDance(b, game.courseId)));
                data.add("courseReportList", list);
                data.addProperty("pinCode", Integer.parseInt(room.pinCode));
                return data;
            }
        });
    }

    // ---------------------------------------------------------------- rooms

    private static JsonObject settings(Backend b) {
        return b.table("battle");
    }

    /** A room answer: {room, requestTS}, the room as the requesting user sees it. */
    private static JsonObject answer(Backend b, Rooms rooms, Room room, int viewer, Map<String, String> form) {
        JsonObject data = new JsonObject();
        data.add("room", roomView(b, rooms, room, viewer));
        data.addProperty("requestTS", requestTs(form));
        return data;
    }

    private static JsonObject roomView(Backend b, Rooms rooms, Room room, int viewer) {
        long now = System.currentTimeMillis();
        long offlineAfter = intOf(settings(b), "offlineAfterMs", 30000);
        JsonObject json = new JsonObject();
        json.addProperty("roomId", room.roomId);
        json.addProperty("gameId", room.game == null ? 0 : room.game.gameId);
        json.addProperty("roomOwnerId", room.seats[0].userId);
        json.addProperty("roomPinCode", room.pinCode);
        json.addProperty("roomStatus", room.status);
        JsonObject user = b.table("users").getAsJsonObject(String.valueOf(viewer));
        json.add("course", DanceEndpoints.servedDance(b, user == null ? new JsonObject() : user, storedDance(b, room.courseId)));
        int seen = room.seenSeq.getOrDefault(viewer, 0);
        JsonArray users = new JsonArray();
        for (int i = 0; i < SEATS; i++) {
            Seat seat = room.seats[i];
            JsonObject model;
            if (seat.userId > 0) {
                model = person(b, room, seat.userId);
                model.addProperty("roomOwner", i == 0);
                boolean offline = room.status != ROOM_LOCK && now - seat.lastSeen > offlineAfter;
                model.addProperty("userRoomStatus", offline ? PLAYER_OFFLINE : seat.status);
                JsonArray messages = new JsonArray();
                for (Message m : room.messages) {
                    if (m.userId == seat.userId && m.seq > seen) {
                        messages.add(m.text);
                    }
                }
                model.add("message", messages);
            } else {
                model = new JsonObject();
                model.addProperty("userId", 0);
                model.addProperty("userColor", seat.color);
                model.addProperty("roomOwner", false);
                model.addProperty("userRoomStatus", PLAYER_NOT_READY);
            }
            users.add(model);
        }
        room.seenSeq.put(viewer, rooms.nextSeq);
        json.add("userList", users);
        return json;
    }

    /** A seated user as LoginModel: id, names, avatar, the seat's colour. */
    private static JsonObject person(Backend b, Room room, int userId) {
        JsonObject model = new JsonObject();
        JsonObject record = b.table("users").getAsJsonObject(String.valueOf(userId));
        model.addProperty("userId", userId);
        if (record != null) {
            for (String key : new String[]{"userName", "userPlaintextName", "avatarUrl", "gender"}) {
                if (record.has(key)) {
                    model.add(key, record.get(key));
                }
            }
        }
        int seat = seatOf(room, userId);
        String color = seat >= 0 ? room.seats[seat].color : null;
        if (color == null && record != null && record.has("userColor")) {
            color = record.get("userColor").getAsString().replace("#", "");
        }
        model.addProperty("userColor", color);
        return model;
    }

    private static String displayName(Backend b, int userId) {
        JsonObject record = b.table("users").getAsJsonObject(String.valueOf(userId));
        if (record == null) {
            return "";
        }
        if (record.has("userPlaintextName") && !record.get("userPlaintextName").getAsString().isEmpty()) {
            return record.get("userPlaintextName").getAsString();
        }
        try {
            return new String(Base64.getDecoder().decode(record.get("userName").getAsString()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return record.has("userName") ? record.get("userName").getAsString() : "";
        }
    }

    /** The room of form.roomId the user sits in; A1201 closed / unknown, A1211 kicked, A1214 not in it. */
    private static Room member(Rooms rooms, Map<String, String> form, int userId) throws Backend.Failure {
        Room room = rooms.byId.get((int) number(form.get("roomId")));
        if (room == null || room.closed) {
            throw new Backend.Failure("A1201", "房间已关闭");
        }
        if (seatOf(room, userId) < 0) {
            if (room.kicked.contains(userId)) {
                throw new Backend.Failure("A1211", "房主已将您踢出房间");
            }
            throw new Backend.Failure("A1214", "错误的端请求");
        }
        touch(room, userId);
        finishIfDone(rooms, room);
        return room;
    }

    private static Room owned(Rooms rooms, Map<String, String> form, int userId, String hint) throws Backend.Failure {
        Room room = member(rooms, form, userId);
        if (room.seats[0].userId != userId) {
            throw new Backend.Failure("A1205", hint);
        }
        return room;
    }

    private static void touch(Room room, int userId) {
        int seat = seatOf(room, userId);
        if (seat >= 0) {
            room.seats[seat].lastSeen = System.currentTimeMillis();
        }
    }

    private static int seatOf(Room room, int userId) {
        for (int i = 0; i < SEATS; i++) {
            if (userId > 0 && room.seats[i].userId == userId) {
                return i;
            }
        }
        return -1;
    }

    private static void updateRoomStatus(Room room) {
        if (room.status == ROOM_LOCK) {
            return;
        }
        int count = 0;
        for (Seat seat : room.seats) {
            count += seat.userId > 0 ? 1 : 0;
        }
        room.status = count >= SEATS ? ROOM_FULL : ROOM_WAIT;
    }

    /** The user leaves the room; the owner leaving closes it. */
    private static void leave(Rooms rooms, Room room, int userId) {
        int seat = seatOf(room, userId);
        if (seat == 0) {
            room.closed = true;
            return;
        }
        if (seat > 0) {
            room.seats[seat].userId = 0;
            room.seats[seat].status = PLAYER_NOT_READY;
            if (room.game != null) {
                room.game.exited.add(userId);
            }
            finishIfDone(rooms, room);
            updateRoomStatus(room);
        }
    }

    private static void leaveAll(Rooms rooms, int userId) {
        for (Room room : rooms.byId.values()) {
            if (!room.closed && seatOf(room, userId) >= 0) {
                leave(rooms, room, userId);
            }
        }
    }

    /** Locked -> waiting / full once every player completed or left the dance, or its time is up. */
    private static void finishIfDone(Rooms rooms, Room room) {
        Game game = room.game;
        if (room.status != ROOM_LOCK || game == null) {
            return;
        }
        Backend b = rooms.backend;
        boolean done = System.currentTimeMillis() > game.endTs;
        if (!done) {
            done = true;
            for (int player : game.players) {
                done &= game.exited.contains(player) || seatOf(room, player) < 0 || reportOf(b, player, game) != null;
            }
        }
        if (!done) {
            return;
        }
        room.game = null;
        room.status = ROOM_WAIT;
        for (int i = 0; i < SEATS; i++) {
            if (room.seats[i].userId > 0) {
                room.seats[i].status = i == 0 ? PLAYER_READY : PLAYER_NOT_READY;
            }
        }
        updateRoomStatus(room);
    }

    /** The game named by form.gameId, else the room's running game. */
    private static Game gameOf(Room room, Map<String, String> form) {
        int gameId = form.containsKey("gameId") ? (int) number(form.get("gameId")) : 0;
        for (Game game : room.games) {
            if (game.gameId == gameId) {
                return game;
            }
        }
        return room.game;
    }

    /** The player's latest dance report (DanceEndpoints' course/dance/complete) made for this game. */
    private static JsonObject reportOf(Backend b, int userId, Game game) {
        JsonObject found = null;
        for (JsonElement element : snapshot(b.table("danceReports"))) {
            JsonObject report = element.getAsJsonObject();
            if (intOf(report, "userId", 0) == userId && intOf(report, "courseId", 0) == game.courseId
                    && report.has("ts") && report.get("ts").getAsLong() >= game.startTs
                    && (found == null || report.get("ts").getAsLong() >= found.get("ts").getAsLong())) {
                found = report;
            }
        }
        return found;
    }

    /** The values of a state table; DanceEndpoints may add to it from another request thread meanwhile. */
    private static List<JsonElement> snapshot(JsonObject table) {
        while (true) {
            try {
                List<JsonElement> values = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : table.entrySet()) {
                    values.add(e.getValue());
                }
                return values;
            } catch (java.util.ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    private static String newPin(Rooms rooms) {
        while (true) {
            String pin = String.format("%04d", 1000 + rooms.random.nextInt(9000));
            boolean used = false;
            for (Room room : rooms.byId.values()) {
                used |= !room.closed && room.pinCode.equals(pin);
            }
            if (!used) {
                return pin;
            }
        }
    }

    // ---------------------------------------------------------------- dances

    private static JsonObject storedDance(Backend b, int courseId) {
        JsonElement dance = b.table("dances").get(String.valueOf(courseId));
        return dance == null ? new JsonObject() : dance.getAsJsonObject();
    }

    /** A PK dance the user may dance (a locked one stays locked). */
    private static JsonObject playableDance(Backend b, JsonObject user, int courseId) throws Backend.Failure {
        JsonElement dance = b.table("dances").get(String.valueOf(courseId));
        if (dance == null || !dance.getAsJsonObject().has("pkDance") || !dance.getAsJsonObject().get("pkDance").getAsBoolean()) {
            throw new Backend.Failure("A1204", "这支舞不能用来PK");
        }
        int status = DanceEndpoints.danceStatus(b, user, dance.getAsJsonObject());
        if (status == DanceEndpoints.STATUS_OFFLINE) {
            throw new Backend.Failure("A1204", "这支舞已下线");
        }
        if (status != DanceEndpoints.STATUS_OPEN) {
            throw new Backend.Failure("A0403", "这支舞还未解锁");
        }
        return dance.getAsJsonObject();
    }

    private static JsonObject firstPkDance(Backend b, JsonObject user) throws Backend.Failure {
        for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
            JsonObject dance = e.getValue().getAsJsonObject();
            if (dance.has("pkDance") && dance.get("pkDance").getAsBoolean()
                    && DanceEndpoints.danceStatus(b, user, dance) == DanceEndpoints.STATUS_OPEN) {
                return dance;
            }
        }
        throw new Backend.Failure("A1204", "创建房间失败");
    }

    // ---------------------------------------------------------------- a second player

    /** Another phone's player, acting through the same endpoints every half second. */
    static class Friend implements Runnable {
        private final Backend mBackend;
        private final Rooms mRooms;
        private final String mToken;
        private final int mUserId;
        private final boolean mHost;
        private final Set<String> mLeft = new HashSet<>();
        private String mRoomId;
        private boolean mSaid;
        private int mGameId;
        private long mGameStart;
        private long mLastReport;
        private float mScore;
        private boolean mCompleted;

        Friend(Backend b, Rooms rooms, JsonObject player, boolean host) {
            mBackend = b;
            mRooms = rooms;
            mToken = player.get("token").getAsString();
            mUserId = player.get("userId").getAsInt();
            mHost = host;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(500);
                    step();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    System.out.println("[friend " + mUserId + "] " + e);
                }
            }
        }

        private void step() {
            if (mRoomId == null) {
                JsonObject answer = mHost ? call("room/online/create") : join();
                if (answer != null && answer.has("data")) {
                    mRoomId = answer.getAsJsonObject("data").getAsJsonObject("room").get("roomId").getAsString();
                    mSaid = false;
                }
                return;
            }
            JsonObject answer = mBackend.answer("room/status", form("roomId", mRoomId));
            if (!"A0000".equals(answer.get("statusCode").getAsString())) {
                System.out.println("[friend " + mUserId + "] room/status -> " + answer.get("statusCode").getAsString() + ": leaves");
                mLeft.add(mRoomId);
                mRoomId = null;
                return;
            }
            JsonObject room = answer.getAsJsonObject("data").getAsJsonObject("room");
            if (room.get("roomStatus").getAsInt() == ROOM_LOCK) {
                dance(room);
                return;
            }
            if (!mSaid) {
                mSaid = call("room/user/send", "roomId", mRoomId, "message", "等等我").has("data");
                return;
            }
            int seated = 0;
            boolean allReady = true;
            for (JsonElement e : room.getAsJsonArray("userList")) {
                JsonObject seat = e.getAsJsonObject();
                if (seat.get("userId").getAsInt() > 0) {
                    seated++;
                    allReady &= seat.get("userRoomStatus").getAsInt() == PLAYER_READY;
                    if (!mHost && seat.get("userId").getAsInt() == mUserId && seat.get("userRoomStatus").getAsInt() != PLAYER_READY) {
                        call("room/user/status", "roomId", mRoomId, "userStatus", String.valueOf(PLAYER_READY));
                    }
                }
            }
            if (mHost && seated >= 2 && allReady) {
                call("game/start", "roomId", mRoomId);
            }
        }

        /** The newest open room of someone else with a free seat: sits down by its pin. */
        private JsonObject join() {
            String pin = null;
            synchronized (mRooms) {
                for (Room room : mRooms.byId.values()) {
                    boolean free = false;
                    for (Seat seat : room.seats) {
                        free |= seat.userId <= 0;
                    }
                    if (!room.closed && room.status == ROOM_WAIT && free && room.seats[0].userId != mUserId
                            && !mLeft.contains(String.valueOf(room.roomId))) {
                        pin = room.pinCode;
                    }
                }
            }
            return pin == null ? null : call("room/user/join", "roomPinCode", pin);
        }

        /** While the game runs: a live score every 5 s, the dance completed when its time is up. */
        private void dance(JsonObject room) {
            long now = System.currentTimeMillis();
            if (room.get("gameId").getAsInt() != mGameId) {
                mGameId = room.get("gameId").getAsInt();
                mGameStart = now;
                mLastReport = now;
                mScore = 0;
                mCompleted = false;
            }
            JsonObject course = room.getAsJsonObject("course");
            if (mCompleted) {
                return;
            }
            if (now - mLastReport >= 5000) {
                mLastReport = now;
                mScore += 40;
                call("game/user/report", "roomId", mRoomId, "gameId", String.valueOf(mGameId),
                        "courseScore", String.valueOf(mScore), "ts", String.valueOf((now - mGameStart) / 1000f));
            }
            if (now - mGameStart > (intOf(course, "danceDuration", 60) + 3) * 1000L) {
                mCompleted = call("course/dance/complete", "courseId", course.get("courseId").getAsString(),
                        "gameId", String.valueOf(mGameId), "courseScore", String.valueOf(mScore), "caloriesConsumed", "3",
                        "courseCompleteTime", String.valueOf(intOf(course, "danceDuration", 60)), "isFinished", "true",
                        "danceCompleteInfo", "{\"goodCount\":3,\"missCount\":2,\"playerColor\":\"3DA5FF\"}").has("data");
            }
        }

        private Map<String, String> form(String... kv) {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("token", mToken);
            form.put("requestTS", String.valueOf(System.currentTimeMillis()));
            for (int i = 0; i < kv.length; i += 2) {
                form.put(kv[i], kv[i + 1]);
            }
            return form;
        }

        /** One request, printed as the backend prints the app's. */
        private JsonObject call(String path, String... kv) {
            JsonObject answer = mBackend.answer(path, form(kv));
            JsonElement room = answer.has("data") && answer.get("data").isJsonObject() ? answer.getAsJsonObject("data").get("room") : null;
            System.out.println("[friend " + mUserId + "] " + path + " " + java.util.Arrays.toString(kv) + " -> "
                    + answer.get("statusCode").getAsString() + (room != null && "room/online/create".equals(path)
                    ? " pin " + room.getAsJsonObject().get("roomPinCode").getAsString() : ""));
            return answer;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int userId(JsonObject user) {
        return user.get("userId").getAsInt();
    }

    private static long requestTs(Map<String, String> form) {
        try {
            return Long.parseLong(form.getOrDefault("requestTS", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intOf(JsonObject object, String key, int fallback) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject parseObject(String json) {
        try {
            JsonElement element = json == null ? null : JsonParser.parseString(json);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
