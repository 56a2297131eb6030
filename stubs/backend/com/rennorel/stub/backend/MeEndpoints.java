/*
 * Stand-in for the backend's "me" endpoints (not the real server): profile edits and push
 * switches, training statistics, body data (list, status, create, delete, targets), the user's
 * dance and dance-menu collections, recent dances, another user's personal page, the message
 * centre (list per type, mark read, delete a comment) and the membership page.
 *
 * Data: data/me.json. "people" are other users (shown on pages, no login), "dances" and
 * "danceMenus" are copied into the shared state tables of those names when absent there (so
 * menus or dances other endpoints add show up in the lists), and "profiles" holds per user id
 * the collections, body records, seeded training reports and messages; "robust" holds the
 * remote-config experiments of the tab (the VIP card pictures), added to the Robust state. Seeded times are relative
 * (daysAgo / minutesAgo from the backend's start). Training reports are read from every state
 * table whose name ends in "Reports" (rows with courseReportId, userId and ts), so reports that
 * other endpoints keep (courseReports) count in the statistics and the record list; the seeded
 * ones are added to "courseReports".
 * Membership stays off: only a test's call to grantPrivilege turns it on.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * register runs seed before binding any route, then each handler finds the caller through
 * InfraEndpoints.user and works on the live profile object from profile(), which creates a missing
 * profile and its arrays so later code can index them directly. Statistics, the record page and
 * recent dances all draw on reports(), which scans every state table ending in "Reports". Every
 * change to messages ends in updateMessageCount, which recounts unread ones into the user's
 * messageCount. Body data holds one record per local day, keyed by createDate at midnight. BMI is
 * recomputed from the latest height: weight 60 and height 170 give 60 / 2.89 = 20.76, which is
 * stored as 20.8.
 */
public class MeEndpoints {

    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Body data types as the app numbers them: 0 weight, 1 chest, 2 waist, 3 hip, 4 height, 5 BMI. */
    private static final String[] BODY_FIELDS = {"weight", "chest", "waist", "hip", "height", "bmi"};
    private static final String[] TARGET_FIELDS = {"targetWeight", "targetChest", "targetWaist", "targetHip", "targetHeight", "targetBmi"};
    private static final String[] BODY_NAMES = {"体重", "胸围", "腰围", "臀围", "身高", "BMI"};
    private static final int MESSAGE_LIKE = 1;
    private static final int MESSAGE_COMMENT = 2;
    private static final int MESSAGE_COLLECT = 3;
    private static final int MESSAGE_NOTICE = 4;
    /** Collected dances shown on a personal page before "more". */
    private static final int PERSONAL_COLLECT_SHOWN = 3;

    private static final AtomicInteger BODY_DATA_ID = new AtomicInteger(60000);
    private static final AtomicInteger REPORT_ID = new AtomicInteger(4000);

    public static void register(Backend b) {
        seed(b);

        b.on("user/modifyInfo", form -> modifyInfo(b, form));
        b.on("user/pushStatus", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            for (String key : new String[]{"likePush", "commentPush", "messagePush"}) {
                if (form.containsKey(key)) {
                    user.addProperty(key, Boolean.parseBoolean(form.get(key)));
                }
            }
            return InfraEndpoints.publicUser(user);
        });
        b.on("user/exerciseData", form -> exerciseData(b, form));
        b.on("user/bodyData", form -> bodyData(b, form));
        b.on("user/bodyDataStatus", form -> bodyDataStatus(b, form));
        b.on("user/createBodyData", form -> createBodyData(b, form));
        b.on("user/deleteBodyData", form -> deleteBodyData(b, form));
        b.on("courseReport/page", form -> reportPage(b, form));

        b.on("user/dance/collect", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            int userId = form.containsKey("userId") ? Backend.intField(form, "userId") : userId(me);
            JsonObject data = new JsonObject();
            data.add("collectedDanceList", dances(b, me, profile(b, userId).getAsJsonArray("collectedDances")));
            return data;
        });
        b.on("user/dance/recent", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("recentDanceList", recentDances(b, me, userId(me)));
            return data;
        });
        b.on("user/danceMenu/collect", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("collectedDanceMenuList", collectedMenus(b, me, userId(me)));
            return data;
        });
        b.on("user/danceMenu/selfBuilt", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("selfBuiltDanceMenuList", selfBuiltMenus(b, me, userId(me)));
            return data;
        });
        b.on("user/personalPage", form -> personalPage(b, form));

        b.on("user/message", form -> messages(b, form));
        b.on("user/message/clear", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            long until = form.containsKey("responseTs") ? parseLong(form.get("responseTs"), System.currentTimeMillis())
                    : System.currentTimeMillis();
            for (JsonElement e : profile(b, userId(me)).getAsJsonArray("messages")) {
                JsonObject message = e.getAsJsonObject();
                if (message.get("createTs").getAsLong() <= until) {
                    message.addProperty("messageStatus", 1);
                }
            }
            updateMessageCount(b, me);
            return "ok";
        });
        b.on("comment/delete", form -> deleteComment(b, form));

        b.on("user/member/page", form -> {
            JsonObject me = InfraEndpoints.user(b, form);
            JsonObject profile = profile(b, userId(me));
            JsonObject data = new JsonObject();
            data.add("user", InfraEndpoints.publicUser(me));
            data.addProperty("unLockDanceCount", profile.getAsJsonArray("unlockedDances").size());
            data.add("privilegeRecordList", profile.getAsJsonArray("privilegeRecordList").deepCopy());
            return data;
        });
    }

    // ---------------------------------------------------------------- for tests and other areas

    /** Turns the dance privilege on until dueTime (the only way membership gets on). */
    public static void grantPrivilege(Backend b, int userId, long dueTime, String source) {
        JsonObject user = b.table("users").getAsJsonObject(String.valueOf(userId));
        user.addProperty("dancePrivilege", dueTime > System.currentTimeMillis());
        user.addProperty("dancePrivilegeDueTime", dueTime);
        JsonObject record = new JsonObject();
        record.addProperty("privilegeType", 1);
        record.addProperty("privilegeSource", source);
        record.addProperty("privilegeTime", date(System.currentTimeMillis(), "yyyy.MM.dd") + "-" + date(dueTime, "yyyy.MM.dd"));
        record.addProperty("createTime", date(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        record.addProperty("free", false);
        profile(b, userId).getAsJsonArray("privilegeRecordList").add(record);
    }

    /** Adds a message for a user (another user liked, commented or collected, or a notice). */
    public static void addMessage(Backend b, int userId, JsonObject message) {
        JsonObject stored = message.deepCopy();
        stored.addProperty("createTs", System.currentTimeMillis());
        if (!stored.has("messageStatus")) {
            stored.addProperty("messageStatus", 0);
        }
        profile(b, userId).getAsJsonArray("messages").add(stored);
        JsonElement user = b.table("users").get(String.valueOf(userId));
        if (user != null) {
            updateMessageCount(b, user.getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------- seed

    private static void seed(Backend b) {
        JsonObject me = b.table("me");
        copyAbsent(me.getAsJsonObject("dances"), b.table("dances"));
        copyAbsent(me.getAsJsonObject("danceMenus"), b.table("danceMenus"));
        copyAbsent(me.getAsJsonObject("robust"), b.table("robust"));
        long now = System.currentTimeMillis();
        JsonObject profiles = me.has("profiles") ? me.getAsJsonObject("profiles") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            int userId = Integer.parseInt(entry.getKey());
            JsonObject profile = entry.getValue().getAsJsonObject();
            ensureProfile(profile);
            for (JsonElement e : profile.getAsJsonArray("recentDances")) {
                JsonObject recent = e.getAsJsonObject();
                recent.addProperty("ts", now - daysAgo(recent) * DAY_MS);
            }
            JsonObject user = b.table("users").has(entry.getKey()) ? b.table("users").getAsJsonObject(entry.getKey()) : null;
            for (JsonElement e : profile.getAsJsonArray("bodyData")) {
                JsonObject record = e.getAsJsonObject();
                record.addProperty("userBodyDataId", BODY_DATA_ID.incrementAndGet());
                record.addProperty("userId", userId);
                record.addProperty("createDate", dayStart(now) - daysAgo(record) * DAY_MS);
                record.remove("daysAgo");
                if (record.has("weight") && !record.has("bmi")) {
                    float height = height(profile, user);
                    if (height > 0) {
                        record.addProperty("bmi", bmi(record.get("weight").getAsFloat(), height));
                    }
                }
            }
            if (profile.has("reports")) {
                for (JsonElement e : profile.getAsJsonArray("reports")) {
                    JsonObject report = e.getAsJsonObject().deepCopy();
                    long ts = now - daysAgo(report) * DAY_MS;
                    report.remove("daysAgo");
                    int id = REPORT_ID.incrementAndGet();
                    report.addProperty("courseReportId", id);
                    report.addProperty("userId", userId);
                    report.addProperty("ts", ts);
                    report.addProperty("startDate", ts);
                    report.addProperty("finished", true);
                    report.addProperty("reportType", 0);
                    report.add("motionReportList", new JsonArray());
                    if (user != null) {
                        report.add("user", InfraEndpoints.publicUser(user));
                    }
                    b.table("courseReports").add(String.valueOf(id), report);
                }
                profile.remove("reports");
            }
            for (JsonElement e : profile.getAsJsonArray("messages")) {
                JsonObject message = e.getAsJsonObject();
                long minutes = message.has("minutesAgo") ? message.get("minutesAgo").getAsLong() : 0;
                message.remove("minutesAgo");
                message.addProperty("createTs", now - minutes * 60_000L);
                if (!message.has("messageStatus")) {
                    message.addProperty("messageStatus", 0);
                }
            }
            if (user != null) {
                updateMessageCount(b, user);
            }
        }
    }

    private static void copyAbsent(JsonObject from, JsonObject to) {
        if (from == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            if (!to.has(entry.getKey())) {
                to.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    private static void ensureProfile(JsonObject profile) {
        for (String key : new String[]{"collectedDances", "recentDances", "collectedMenus", "unlockedDances",
                "privilegeRecordList", "bodyData", "messages"}) {
            if (!profile.has(key)) {
                profile.add(key, new JsonArray());
            }
        }
    }

    private static JsonObject profile(Backend b, int userId) {
        JsonObject me = b.table("me");
        if (!me.has("profiles")) {
            me.add("profiles", new JsonObject());
        }
        JsonObject profiles = me.getAsJsonObject("profiles");
        String key = String.valueOf(userId);
        if (!profiles.has(key)) {
            profiles.add(key, new JsonObject());
        }
        JsonObject profile = profiles.getAsJsonObject(key);
        ensureProfile(profile);
        return profile;
    }

    // ---------------------------------------------------------------- profile

    private static Object modifyInfo(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        // Checked all first, so a refused request changes nothing.
        if (form.containsKey("userName") && form.get("userName").trim().isEmpty()) {
            throw new Backend.Failure("A0400", "昵称不可以为空");
        }
        if (form.containsKey("userName") && form.get("userName").trim().length() > 20) {
            throw new Backend.Failure("A0400", "昵称不能超过20个字");
        }
        int age = form.containsKey("age") ? Backend.intField(form, "age") : 1;
        if (age < 1 || age > 99) {
            throw new Backend.Failure("A0400", "请输入1～99岁之间的年龄");
        }
        int gender = form.containsKey("gender") ? Backend.intField(form, "gender") : 1;
        if (gender != 1 && gender != 2) {
            throw new Backend.Failure("A0400", "请选择性别");
        }
        float[] targets = new float[TARGET_FIELDS.length];
        for (int i = 0; i < TARGET_FIELDS.length; i++) {
            if (form.containsKey(TARGET_FIELDS[i])) {
                targets[i] = parseFloat(form.get(TARGET_FIELDS[i]));
                if (targets[i] <= 0) {
                    throw new Backend.Failure("A0400", "bad field " + TARGET_FIELDS[i]);
                }
            }
        }
        if (form.containsKey("userName")) {
            String name = form.get("userName").trim();
            user.addProperty("userPlaintextName", name);
            user.addProperty("userName", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
        }
        if (form.containsKey("age")) {
            user.addProperty("age", age);
        }
        if (form.containsKey("gender")) {
            user.addProperty("gender", gender);
        }
        String imageUrl = form.get("imageUrl");
        if (imageUrl != null && !imageUrl.isEmpty()) {
            user.addProperty("avatarUrl", imageUrl);
        }
        for (int i = 0; i < TARGET_FIELDS.length; i++) {
            if (form.containsKey(TARGET_FIELDS[i])) {
                user.addProperty(TARGET_FIELDS[i], targets[i]);
            }
        }
        // A completed profile is no longer a first login.
        if (form.containsKey("userName") && form.containsKey("age") && form.containsKey("gender")) {
            user.addProperty("firstTimeLogin", false);
        }
        return InfraEndpoints.publicUser(user);
    }

    private static void updateMessageCount(Backend b, JsonObject user) {
        int unread = 0;
        for (JsonElement e : profile(b, userId(user)).getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("messageStatus").getAsInt() == 0) {
                unread++;
            }
        }
        user.addProperty("messageCount", unread);
    }

    // ---------------------------------------------------------------- training

    /** Every training report of a user, from all report tables, newest first. */
    static List<JsonObject> reports(Backend b, int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> table : b.state.entrySet()) {
            if (!table.getKey().endsWith("Reports") || !table.getValue().isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> row : table.getValue().getAsJsonObject().entrySet()) {
                if (!row.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject report = row.getValue().getAsJsonObject();
                if (report.has("courseReportId") && report.has("ts") && report.has("userId")
                        && report.get("userId").getAsInt() == userId) {
                    list.add(report);
                }
            }
        }
        list.sort(Comparator.comparingLong((JsonObject r) -> r.get("ts").getAsLong()).reversed());
        return list;
    }

    private static Object exerciseData(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int userId = userId(user);
        int dateType = form.containsKey("dateType") ? Backend.intField(form, "dateType") : 1;
        List<JsonObject> all = reports(b, userId);
        long lastTs = all.isEmpty() ? System.currentTimeMillis() : all.get(0).get("ts").getAsLong();
        LocalDate[] range = range(form, dateType, lastTs);
        int days = (int) ChronoUnit.DAYS.between(range[0], range[1]) + 1;
        float[] kcal = new float[days];
        float[] scoreSum = new float[days];
        int[] scoreCount = new int[days];
        float exerciseTime = 0;
        float totalKcal = 0;
        float scoreTotal = 0;
        int count = 0;
        int touches = 0;
        boolean earlier = false;
        Map<String, Integer> motions = new LinkedHashMap<>();
        for (JsonObject report : all) {
            LocalDate day = localDate(report.get("ts").getAsLong());
            if (day.isBefore(range[0])) {
                earlier = true;
                continue;
            }
            if (day.isAfter(range[1])) {
                continue;
            }
            int index = (int) ChronoUnit.DAYS.between(range[0], day);
            float calories = number(report, "caloriesConsumed");
            kcal[index] += calories;
            scoreSum[index] += number(report, "courseScore");
            scoreCount[index]++;
            totalKcal += calories;
            exerciseTime += number(report, "courseCompleteTime");
            scoreTotal += number(report, "courseScore");
            touches += (int) number(report, "counterFloaterTouch");
            count++;
            if (report.has("motionReportList") && report.get("motionReportList").isJsonArray()) {
                for (JsonElement m : report.getAsJsonArray("motionReportList")) {
                    JsonObject motion = m.getAsJsonObject();
                    if (motion.has("motionName")) {
                        motions.merge(motion.get("motionName").getAsString(), Math.round(number(motion, "motionScore")), Math::max);
                    }
                }
            }
        }
        JsonArray kcalList = new JsonArray();
        JsonArray scoreList = new JsonArray();
        int exerciseDays = 0;
        for (int i = 0; i < days; i++) {
            kcalList.add(kcal[i]);
            scoreList.add(scoreCount[i] == 0 ? 0 : scoreSum[i] / scoreCount[i]);
            if (scoreCount[i] > 0) {
                exerciseDays++;
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(motions.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JsonArray motionRank = new JsonArray();
        for (Map.Entry<String, Integer> entry : ranked) {
            motionRank.add(entry.getKey());
        }

        JsonObject profile = profile(b, userId);
        List<JsonObject> weights = records(profile, 0);
        float height = height(profile, user);
        float currentWeight = weights.isEmpty() ? number(user, "weight") : weights.get(0).get("weight").getAsFloat();
        float firstWeight = weights.isEmpty() ? currentWeight : weights.get(weights.size() - 1).get("weight").getAsFloat();

        JsonObject data = new JsonObject();
        data.addProperty("canForward", earlier);
        data.addProperty("canBackword", range[1].isBefore(LocalDate.now(ZONE)));
        data.addProperty("exerciseCount", count);
        data.addProperty("exerciseTime", exerciseTime);
        data.addProperty("exerciseDays", exerciseDays);
        data.addProperty("hasCourseReport", !all.isEmpty());
        data.addProperty("aveCourseScore", count == 0 ? 0 : scoreTotal / count);
        data.addProperty("floaterTouchCount", touches);
        data.add("motionRank", motionRank);
        if (!ranked.isEmpty()) {
            data.addProperty("bestMotionName", ranked.get(0).getKey());
        }
        data.addProperty("totalCaloriesConsumed", totalKcal);
        data.addProperty("currentWeight", currentWeight);
        data.addProperty("firstWeight", firstWeight);
        data.addProperty("bmi", height > 0 ? bmi(currentWeight, height) : 0);
        data.addProperty("lastTs", lastTs);
        data.add("caloriesConsumedList", kcalList);
        data.add("scoreList", scoreList);
        return data;
    }

    /**
     * Training reports grouped by month ("groupMs" of the month's first day as the key), newest
     * first, one page of pageSize reports; "date" limits it to that month.
     */
    private static Object reportPage(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int pageNumber = form.containsKey("pageNumber") ? Backend.intField(form, "pageNumber") : 1;
        int pageSize = form.containsKey("pageSize") ? Backend.intField(form, "pageSize") : 10;
        if (pageNumber < 1 || pageSize < 1) {
            throw new Backend.Failure("A0400", "bad page");
        }
        LocalDate month = form.containsKey("date")
                ? localDate(parseLong(form.get("date"), System.currentTimeMillis())).withDayOfMonth(1) : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject report : reports(b, userId(user))) {
            if (!shown(report, form)) {
                continue;
            }
            if (month != null && !localDate(report.get("ts").getAsLong()).withDayOfMonth(1).equals(month)) {
                continue;
            }
            list.add(report);
        }
        // Month totals cover all the month's reports, not only the page.
        Map<LocalDate, float[]> totals = new LinkedHashMap<>();
        for (JsonObject report : list) {
            float[] t = totals.computeIfAbsent(localDate(report.get("ts").getAsLong()).withDayOfMonth(1), k -> new float[2]);
            t[0]++;
            t[1] += number(report, "caloriesConsumed");
        }
        JsonObject data = new JsonObject();
        int from = (pageNumber - 1) * pageSize;
        for (int i = from; i < Math.min(list.size(), from + pageSize); i++) {
            JsonObject report = list.get(i);
            LocalDate first = localDate(report.get("ts").getAsLong()).withDayOfMonth(1);
            String key = String.valueOf(first.atStartOfDay(ZONE).toInstant().toEpochMilli());
            if (!data.has(key)) {
                JsonObject group = new JsonObject();
                group.addProperty("totalCount", (int) totals.get(first)[0]);
                group.addProperty("totalCaloriesConsumed", totals.get(first)[1]);
                group.add("courseReportList", new JsonArray());
                data.add(key, group);
            }
            JsonObject item = report.deepCopy();
            item.remove("user");
            data.getAsJsonObject(key).getAsJsonArray("courseReportList").add(item);
        }
        return data;
    }

    /** The show* switches of the record list: a report kind is listed unless its switch says false. */
    private static boolean shown(JsonObject report, Map<String, String> form) {
        int style = (int) number(report, "courseStyle");
        int type = (int) number(report, "reportType");
        String key = null;
        if (style == 5) {
            key = type == 2 ? "showDanceBattle" : type == 3 ? "showDanceRonan" : "showDance";
        } else if (style == 6) {
            key = "showVideoSelfDisciplineCourse";
        } else if (style == 7) {
            key = "showDanceUserCourse";
        }
        return key == null || !"false".equals(form.get(key));
    }

    // ---------------------------------------------------------------- body data

    private static int bodyType(Map<String, String> form) throws Backend.Failure {
        int type = form.containsKey("dataType") ? Backend.intField(form, "dataType") : 0;
        if (type < 0 || type >= BODY_FIELDS.length) {
            throw new Backend.Failure("A0400", "bad field dataType");
        }
        return type;
    }

    /** A user's records holding a value of the type, newest first. */
    private static List<JsonObject> records(JsonObject profile, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : profile.getAsJsonArray("bodyData")) {
            JsonObject record = e.getAsJsonObject();
            if (number(record, BODY_FIELDS[type]) > 0) {
                list.add(record);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject r) -> r.get("createDate").getAsLong()).reversed());
        return list;
    }

    private static float currentData(JsonObject profile, JsonObject user, int type) {
        List<JsonObject> list = records(profile, type);
        if (!list.isEmpty()) {
            return list.get(0).get(BODY_FIELDS[type]).getAsFloat();
        }
        if (type == 0) {
            return number(user, "weight");
        }
        if (type == 4) {
            return number(user, "height");
        }
        if (type == 5) {
            float height = height(profile, user);
            return height > 0 && number(user, "weight") > 0 ? bmi(number(user, "weight"), height) : 0;
        }
        return 0;
    }

    private static Object bodyData(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int type = bodyType(form);
        JsonObject profile = profile(b, userId(user));
        List<JsonObject> list = records(profile, type);
        long lastTs = list.isEmpty() ? System.currentTimeMillis() : list.get(0).get("createDate").getAsLong();
        LocalDate[] range = range(form, form.containsKey("dateStart") ? 0 : 1, lastTs);
        int days = (int) ChronoUnit.DAYS.between(range[0], range[1]) + 1;
        float[] values = new float[days];
        JsonArray inRange = new JsonArray();
        boolean earlier = false;
        for (JsonObject record : list) {
            LocalDate day = localDate(record.get("createDate").getAsLong());
            if (day.isBefore(range[0])) {
                earlier = true;
            } else if (!day.isAfter(range[1])) {
                values[(int) ChronoUnit.DAYS.between(range[0], day)] = record.get(BODY_FIELDS[type]).getAsFloat();
                inRange.add(record.deepCopy());
            }
        }
        JsonArray dataList = new JsonArray();
        for (float value : values) {
            dataList.add(value);
        }
        float current = currentData(profile, user, type);
        float first = list.isEmpty() ? current : list.get(list.size() - 1).get(BODY_FIELDS[type]).getAsFloat();
        JsonObject data = new JsonObject();
        data.add("dataList", dataList);
        data.addProperty("canForward", earlier);
        data.addProperty("canBackward", range[1].isBefore(LocalDate.now(ZONE)));
        data.addProperty("currentData", current);
        data.addProperty("differenceData", Math.round((current - first) * 100) / 100f);
        data.addProperty("target", number(user, TARGET_FIELDS[type]));
        data.addProperty("lastTs", lastTs);
        data.addProperty("recordDays", list.size());
        data.add("userBodyDataList", inRange);
        return data;
    }

    private static Object bodyDataStatus(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int type = bodyType(form);
        JsonObject profile = profile(b, userId(user));
        boolean recorded = false;
        long today = dayStart(System.currentTimeMillis());
        for (JsonObject record : records(profile, 0)) {
            if (record.get("createDate").getAsLong() == today) {
                recorded = true;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("currentWeightRecorded", recorded);
        data.addProperty("weightTip", recorded ? "今日体重已记录" : "记录今天的体重吧");
        data.addProperty("currentData", currentData(profile, user, type));
        return data;
    }

    /** One record per day: a value posted for a day that has a record is set on that record. */
    private static Object createBodyData(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int userId = userId(user);
        long ts = parseLong(form.get("ts"), -1);
        if (ts < 0) {
            throw new Backend.Failure("A0400", "bad field ts");
        }
        long day = dayStart(ts);
        if (day > dayStart(System.currentTimeMillis())) {
            throw new Backend.Failure("A0400", "不能记录未来的数据");
        }
        Map<String, Float> values = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) {
            if (form.containsKey(BODY_FIELDS[i])) {
                float value = parseFloat(form.get(BODY_FIELDS[i]));
                if (value <= 0 || value > 300) {
                    throw new Backend.Failure("A0400", BODY_NAMES[i] + "数值不正确");
                }
                values.put(BODY_FIELDS[i], value);
            }
        }
        if (values.isEmpty()) {
            throw new Backend.Failure("A0400", "没有要记录的数据");
        }
        JsonObject profile = profile(b, userId);
        JsonObject record = null;
        for (JsonElement e : profile.getAsJsonArray("bodyData")) {
            if (e.getAsJsonObject().get("createDate").getAsLong() == day) {
                record = e.getAsJsonObject();
            }
        }
        if (record == null) {
            record = new JsonObject();
            record.addProperty("userBodyDataId", BODY_DATA_ID.incrementAndGet());
            record.addProperty("userId", userId);
            record.addProperty("createDate", day);
            profile.getAsJsonArray("bodyData").add(record);
        }
        for (Map.Entry<String, Float> entry : values.entrySet()) {
            record.addProperty(entry.getKey(), entry.getValue());
        }
        boolean latest = records(profile, 0).isEmpty() || records(profile, 0).get(0) == record;
        if (values.containsKey("height") && records(profile, 4).get(0) == record) {
            user.addProperty("height", values.get("height"));
        }
        if (values.containsKey("weight") && latest) {
            user.addProperty("weight", values.get("weight"));
        }
        float height = height(profile, user);
        if (number(record, "weight") > 0 && height > 0) {
            record.addProperty("bmi", bmi(number(record, "weight"), height));
        }
        return record.deepCopy();
    }

    /** Clears the type's value of a record; a record left with no value goes. */
    private static Object deleteBodyData(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int type = bodyType(form);
        int id = Backend.intField(form, "userBodyDataId");
        JsonArray all = profile(b, userId(user)).getAsJsonArray("bodyData");
        for (int i = 0; i < all.size(); i++) {
            JsonObject record = all.get(i).getAsJsonObject();
            if (record.get("userBodyDataId").getAsInt() != id) {
                continue;
            }
            if (number(record, BODY_FIELDS[type]) <= 0) {
                break;
            }
            record.remove(BODY_FIELDS[type]);
            if (type == 0) {
                record.remove("bmi");
            }
            boolean empty = true;
            for (String field : BODY_FIELDS) {
                if (number(record, field) > 0) {
                    empty = false;
                }
            }
            if (empty) {
                all.remove(i);
            }
            return "删除成功";
        }
        throw new Backend.Failure("A0404", "记录不存在");
    }

    // ---------------------------------------------------------------- dances and menus

    /** userPlaintextName, else userName decoded from base64 (UTF-8), else userName. */
    private static String plainName(JsonObject user) {
        if (user.has("userPlaintextName") && !user.get("userPlaintextName").getAsString().isEmpty()) {
            return user.get("userPlaintextName").getAsString();
        }
        String name = user.has("userName") ? user.get("userName").getAsString() : "";
        try {
            return new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    private static JsonObject person(Backend b, int userId) {
        JsonElement user = b.table("users").get(String.valueOf(userId));
        if (user != null) {
            JsonObject shown = InfraEndpoints.publicUser(user.getAsJsonObject());
            shown.remove("token");
            shown.remove("phoneNum");
            // pages and messages show userName as it comes: the plain name, not the stored base64
            shown.addProperty("userName", plainName(shown));
            return shown;
        }
        JsonObject people = b.table("me").getAsJsonObject("people");
        JsonElement person = people == null ? null : people.get(String.valueOf(userId));
        return person == null ? null : person.getAsJsonObject().deepCopy();
    }

    /** A dance as the lists show it; a VIP dance is unlocked (2) only with the privilege or unlocked. */
    private static JsonObject dance(Backend b, JsonObject me, int courseId) {
        JsonElement stored = b.table("dances").get(String.valueOf(courseId));
        if (stored == null) {
            stored = b.table("courses").get(String.valueOf(courseId));
        }
        if (stored == null) {
            return null;
        }
        JsonObject dance = stored.getAsJsonObject().deepCopy();
        if (dance.has("vipCourse") && dance.get("vipCourse").getAsBoolean()) {
            boolean unlocked = me.has("dancePrivilege") && me.get("dancePrivilege").getAsBoolean()
                    || profile(b, userId(me)).getAsJsonArray("unlockedDances").contains(new JsonPrimitive(courseId));
            dance.addProperty("danceStatus", unlocked ? 2 : 1);
        }
        return dance;
    }

    private static JsonArray dances(Backend b, JsonObject me, JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject dance = dance(b, me, id.getAsInt());
            if (dance != null) {
                list.add(dance);
            }
        }
        return list;
    }

    /** Recently danced: seeded entries and the user's dance reports, newest first. */
    private static JsonArray recentDances(Backend b, JsonObject me, int userId) {
        List<long[]> entries = new ArrayList<>();
        for (JsonElement e : profile(b, userId).getAsJsonArray("recentDances")) {
            JsonObject recent = e.getAsJsonObject();
            entries.add(new long[]{recent.get("courseId").getAsLong(), recent.get("ts").getAsLong()});
        }
        for (JsonObject report : reports(b, userId)) {
            if ((int) number(report, "courseStyle") == 5 && report.has("courseId")) {
                entries.add(new long[]{report.get("courseId").getAsLong(), report.get("ts").getAsLong()});
            }
        }
        entries.sort((x, y) -> Long.compare(y[1], x[1]));
        JsonArray list = new JsonArray();
        List<Long> seen = new ArrayList<>();
        for (long[] entry : entries) {
            if (seen.contains(entry[0])) {
                continue;
            }
            seen.add(entry[0]);
            JsonObject dance = dance(b, me, (int) entry[0]);
            if (dance != null) {
                list.add(dance);
            }
        }
        return list;
    }

    private static JsonObject menu(Backend b, JsonObject me, JsonObject stored) {
        JsonObject menu = stored.deepCopy();
        int owner = (int) number(stored, "userId");
        menu.addProperty("mySelfBuilt", owner == userId(me));
        JsonObject user = person(b, owner);
        if (user != null) {
            menu.add("user", user);
        }
        if (stored.has("danceIds")) {
            menu.add("danceList", dances(b, me, stored.getAsJsonArray("danceIds")));
            menu.remove("danceIds");
        }
        return menu;
    }

    private static JsonArray selfBuiltMenus(Backend b, JsonObject me, int ownerId) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : b.table("danceMenus").entrySet()) {
            JsonObject stored = entry.getValue().getAsJsonObject();
            if ((int) number(stored, "userId") == ownerId) {
                list.add(menu(b, me, stored));
            }
        }
        return list;
    }

    private static JsonArray collectedMenus(Backend b, JsonObject me, int userId) {
        JsonArray list = new JsonArray();
        for (JsonElement id : profile(b, userId).getAsJsonArray("collectedMenus")) {
            JsonElement stored = b.table("danceMenus").get(id.getAsString());
            if (stored != null) {
                list.add(menu(b, me, stored.getAsJsonObject()));
            }
        }
        return list;
    }

    private static Object personalPage(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject me = InfraEndpoints.user(b, form);
        int userId = Backend.intField(form, "userId");
        JsonObject user = person(b, userId);
        if (user == null) {
            throw new Backend.Failure("A0404", "用户已注销");
        }
        boolean self = userId == userId(me);
        if (!self) {
            user.remove("token");
            user.remove("phoneNum");
        }
        JsonArray selfBuilt = selfBuiltMenus(b, me, userId);
        if (!self) {
            // Hidden menus stay private to their owner.
            JsonArray shown = new JsonArray();
            for (JsonElement menu : selfBuilt) {
                if ((int) number(menu.getAsJsonObject(), "hidden") != 0) {
                    shown.add(menu);
                }
            }
            selfBuilt = shown;
        }
        JsonArray collected = dances(b, me, profile(b, userId).getAsJsonArray("collectedDances"));
        JsonArray shownCollected = new JsonArray();
        for (int i = 0; i < Math.min(PERSONAL_COLLECT_SHOWN, collected.size()); i++) {
            shownCollected.add(collected.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.add("recentDanceList", recentDances(b, me, userId));
        data.add("collectedDanceList", shownCollected);
        data.add("collectedDanceMenuList", collectedMenus(b, me, userId));
        data.add("selfBuiltDanceMenuList", selfBuilt);
        data.addProperty("hasMoreCollected", collected.size() > PERSONAL_COLLECT_SHOWN);
        return data;
    }

    // ---------------------------------------------------------------- messages

    private static boolean typeMatches(int type, Map<String, String> form) throws Backend.Failure {
        String types = form.get("messageTypeStr");
        if (types != null && !types.isEmpty()) {
            for (String t : types.split(",")) {
                if (t.trim().equals(String.valueOf(type))) {
                    return true;
                }
            }
            return false;
        }
        return !form.containsKey("messageType") || Backend.intField(form, "messageType") == type;
    }

    private static Object messages(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject me = InfraEndpoints.user(b, form);
        int pageNumber = form.containsKey("pageNumber") ? Backend.intField(form, "pageNumber") : 1;
        int pageSize = form.containsKey("pageSize") ? Backend.intField(form, "pageSize") : 25;
        int lastId = form.containsKey("lastUserMessageId") ? Backend.intField(form, "lastUserMessageId") : 0;
        if (pageNumber < 1 || pageSize < 1) {
            throw new Backend.Failure("A0400", "bad page");
        }
        JsonArray stored = profile(b, userId(me)).getAsJsonArray("messages");
        List<JsonObject> matching = new ArrayList<>();
        int unLike = 0;
        int unComment = 0;
        int unSystem = 0;
        for (JsonElement e : stored) {
            JsonObject message = e.getAsJsonObject();
            int type = message.get("messageType").getAsInt();
            if (message.get("messageStatus").getAsInt() == 0) {
                if (type == MESSAGE_LIKE || type == MESSAGE_COLLECT) {
                    unLike++;
                } else if (type == MESSAGE_COMMENT) {
                    unComment++;
                } else if (type == MESSAGE_NOTICE) {
                    unSystem++;
                }
            }
            if (typeMatches(type, form)) {
                matching.add(message);
            }
        }
        matching.sort(Comparator.comparingInt((JsonObject m) -> m.get("userMessageId").getAsInt()).reversed());
        // The last id of the previous page is the cursor; without one the page number is used.
        List<JsonObject> page = new ArrayList<>();
        int skip = lastId > 0 ? 0 : (pageNumber - 1) * pageSize;
        for (JsonObject message : matching) {
            if (lastId > 0 && message.get("userMessageId").getAsInt() >= lastId) {
                continue;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            if (page.size() < pageSize) {
                page.add(message);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject message : page) {
            list.add(servedMessage(b, me, message));
            // Delivered = read; the list still shows it unread this once.
            message.addProperty("messageStatus", 1);
        }
        updateMessageCount(b, me);
        JsonObject data = new JsonObject();
        data.add("userMessageList", list);
        data.addProperty("unReadLikeCount", unLike);
        data.addProperty("unReadCommentCount", unComment);
        data.addProperty("unReadSystemMessageCount", unSystem);
        data.addProperty("lastUserMessageId", page.isEmpty() ? lastId : page.get(page.size() - 1).get("userMessageId").getAsInt());
        data.addProperty("responseTs", System.currentTimeMillis());
        return data;
    }

    private static JsonObject servedMessage(Backend b, JsonObject me, JsonObject stored) {
        JsonObject message = new JsonObject();
        for (String key : new String[]{"userMessageId", "messageType", "contentType", "messageStatus", "messageTitle",
                "messageDetail", "othersReply"}) {
            if (stored.has(key)) {
                message.add(key, stored.get(key));
            }
        }
        long ts = stored.get("createTs").getAsLong();
        message.addProperty("createTime", date(ts, "yyyy-MM-dd HH:mm:ss"));
        message.addProperty("createTimeStr", timeText(ts));
        JsonObject operator = stored.has("operatorId") ? person(b, stored.get("operatorId").getAsInt()) : null;
        if (operator != null) {
            message.add("opreateUser", operator);
        }
        if (stored.has("danceMenuId")) {
            JsonElement menu = b.table("danceMenus").get(stored.get("danceMenuId").getAsString());
            if (menu != null) {
                message.add("danceMenu", menu(b, me, menu.getAsJsonObject()));
            }
        }
        if (stored.has("replyComment")) {
            JsonObject reply = stored.getAsJsonObject("replyComment").deepCopy();
            JsonObject author = operator != null ? operator : person(b, (int) number(reply, "userId"));
            if (author != null) {
                reply.add("user", author);
                // the app opens the page of replyComment.userId: the one shown
                reply.add("userId", author.get("userId"));
            }
            reply.addProperty("createTime", date(ts, "yyyy-MM-dd HH:mm:ss"));
            reply.addProperty("createTimeStr", timeText(ts));
            message.add("replyComment", reply);
        }
        if (stored.has("myComment")) {
            JsonObject mine = stored.getAsJsonObject("myComment").deepCopy();
            mine.add("user", InfraEndpoints.publicUser(me));
            message.add("myComment", mine);
        }
        return message;
    }

    /**
     * Deletes a comment: its author, or the owner of the dance menu it is on, may. Messages about
     * it go, and so does the comment in the shared "comments" table when one is kept there.
     */
    private static Object deleteComment(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject me = InfraEndpoints.user(b, form);
        int commentId = Backend.intField(form, "commentId");
        JsonObject comment = null;
        JsonElement shared = b.table("comments").get(String.valueOf(commentId));
        if (shared != null) {
            comment = shared.getAsJsonObject();
        }
        JsonArray messages = profile(b, userId(me)).getAsJsonArray("messages");
        for (JsonElement e : messages) {
            JsonObject message = e.getAsJsonObject();
            if (comment == null && message.has("replyComment")
                    && (int) number(message.getAsJsonObject("replyComment"), "commentId") == commentId) {
                comment = message.getAsJsonObject("replyComment");
            }
        }
        if (comment == null) {
            throw new Backend.Failure("A0404", "评论不存在");
        }
        boolean author = (int) number(comment, "userId") == userId(me);
        JsonElement menu = b.table("danceMenus").get(String.valueOf((int) number(comment, "danceMenuId")));
        boolean menuOwner = menu != null && (int) number(menu.getAsJsonObject(), "userId") == userId(me);
        if (!author && !menuOwner) {
            throw new Backend.Failure("A0403", "没有权限删除这条评论");
        }
        b.table("comments").remove(String.valueOf(commentId));
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i).getAsJsonObject();
            if (message.has("replyComment")
                    && (int) number(message.getAsJsonObject("replyComment"), "commentId") == commentId) {
                messages.remove(i);
            } else if (message.has("myComment")
                    && (int) number(message.getAsJsonObject("myComment"), "commentId") == commentId) {
                message.remove("myComment");
            }
        }
        updateMessageCount(b, me);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- small helpers

    private static int userId(JsonObject user) {
        return user.get("userId").getAsInt();
    }

    private static long daysAgo(JsonObject o) {
        return o.has("daysAgo") ? o.get("daysAgo").getAsLong() : 0;
    }

    private static float number(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() || !v.isJsonPrimitive() ? 0 : v.getAsFloat();
    }

    private static float parseFloat(String s) throws Backend.Failure {
        try {
            return Float.parseFloat(s);
        } catch (RuntimeException e) {
            throw new Backend.Failure("A0400", "bad number " + s);
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The height for BMI: the latest height record, else the profile's height. */
    private static float height(JsonObject profile, JsonObject user) {
        List<JsonObject> heights = records(profile, 4);
        if (!heights.isEmpty()) {
            return heights.get(0).get("height").getAsFloat();
        }
        return user == null ? 0 : number(user, "height");
    }

    private static float bmi(float weight, float heightCm) {
        float m = heightCm / 100f;
        return Math.round(weight / (m * m) * 10) / 10f;
    }

    private static LocalDate localDate(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate();
    }

    private static long dayStart(long ms) {
        return localDate(ms).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * First and last day: dateStart / dateEnd (the last day's start) when posted, else the week
     * (Monday to Sunday, dateType 1) or month (dateType 2) holding anchorTs; dateType 0 = posted only.
     */
    private static LocalDate[] range(Map<String, String> form, int dateType, long anchorTs) throws Backend.Failure {
        if (form.containsKey("dateStart") && form.containsKey("dateEnd")) {
            LocalDate start = localDate(parseLong(form.get("dateStart"), -1));
            LocalDate end = localDate(parseLong(form.get("dateEnd"), -1));
            if (end.isBefore(start) || ChronoUnit.DAYS.between(start, end) > 31) {
                throw new Backend.Failure("A0400", "bad date range");
            }
            return new LocalDate[]{start, end};
        }
        LocalDate anchor = localDate(anchorTs);
        if (dateType == 2) {
            return new LocalDate[]{anchor.withDayOfMonth(1), anchor.with(TemporalAdjusters.lastDayOfMonth())};
        }
        LocalDate monday = anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        return new LocalDate[]{monday, monday.plusDays(6)};
    }

    private static String date(long ms, String pattern) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE).format(DateTimeFormatter.ofPattern(pattern));
    }

    private static String timeText(long ms) {
        long minutes = (System.currentTimeMillis() - ms) / 60_000L;
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return (minutes / 60) + "小时前";
        }
        return date(ms, "MM-dd");
    }
}
