/*
 * Stand-in for the backend's sign-in and first-run endpoints (not the real server):
 * user/oneClickLogin takes the phone-number auth token ("oneclick-<phone>", as the Aliyun auth
 * stand-in gives it) in the field accessToken. Without a valid login token it signs in: the user
 * whose phoneNum is that phone, else a new user (firstTimeLogin true in this answer only), each
 * time with a fresh token stored on the user record ("users", read by InfraEndpoints). With a
 * valid login token it binds the phone to that user (refused if another user has it).
 * user/preference/list serves the dance styles and levels of data/login.json;
 * user/preference/modify stores the choice on the user and answers the recommended dances (the
 * dances of the chosen styles, all open dances when none was chosen, nearest to the chosen level
 * first, at most recommendCount) with the dance privilege product (dance_settings.product) when
 * the user has no privilege.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Routes are bound on the Backend by register, and every handler reads and writes the shared JSON
 * tables through b.table, so a user object found by userByPhone or newUser is the stored record
 * itself, and properties added to it persist. oneClickLogin is synchronized, so two sign-ins
 * through it never overlap; that keeps them from both working out the same next id in newUser,
 * which takes one past the highest numeric key of "users", and at least 10001. Preference
 * recommendations gather candidate dances, drop offline ones, then sort by distance from the
 * chosen level. That sort is stable, so ties keep their table or tag order before the
 * recommendCount cut.
 */
public class LoginEndpoints {

    /** Prefix of the phone-number auth token; the phone number follows it. */
    public static final String AUTH_TOKEN_PREFIX = "oneclick-";

    public static void register(Backend b) {
        b.on("user/oneClickLogin", form -> oneClickLogin(b, form));
        b.on("user/preference/list", form -> {
            InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            JsonArray tags = new JsonArray();
            for (JsonElement e : login(b).getAsJsonArray("dancePreferenceList")) {
                JsonObject tag = e.getAsJsonObject().deepCopy();
                tag.remove("courseIds");
                tags.add(tag);
            }
            data.add("dancePreferenceList", tags);
            data.add("danceLevelList", login(b).getAsJsonArray("danceLevelList").deepCopy());
            return data;
        });
        b.on("user/preference/modify", form -> modifyPreference(b, form));
    }

    private static JsonObject login(Backend b) {
        return b.table("login");
    }

    private static synchronized Object oneClickLogin(Backend b, Map<String, String> form) throws Backend.Failure {
        String accessToken = form.getOrDefault("accessToken", "");
        String phone = accessToken.startsWith(AUTH_TOKEN_PREFIX) ? accessToken.substring(AUTH_TOKEN_PREFIX.length()) : "";
        if (!phone.matches("1\\d{10}")) {
            throw new Backend.Failure("A0400", "一键登录失败，请重试");
        }
        JsonObject owner = userByPhone(b, phone);
        JsonObject current = InfraEndpoints.userByToken(b, form.get("token"));
        if (current != null) {
            // 绑定手机号
            if (owner != null && owner != current) {
                throw new Backend.Failure("A0400", "该手机号已绑定其他账号");
            }
            current.addProperty("phoneNum", phone);
            return InfraEndpoints.publicUser(current);
        }
        boolean created = owner == null;
        JsonObject user = created ? newUser(b, phone) : owner;
        user.addProperty("token", "tok-" + user.get("userId").getAsInt() + "-" + UUID.randomUUID());
        JsonObject answer = InfraEndpoints.publicUser(user);
        answer.addProperty("firstTimeLogin", created);
        user.addProperty("firstTimeLogin", false);
        return answer;
    }

    private static JsonObject userByPhone(Backend b, String phone) {
        for (Map.Entry<String, JsonElement> entry : b.table("users").entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (user.has("phoneNum") && phone.equals(user.get("phoneNum").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject newUser(Backend b, String phone) {
        int userId = 10001;
        for (String key : b.table("users").keySet()) {
            userId = Math.max(userId, Integer.parseInt(key) + 1);
        }
        JsonObject user = login(b).getAsJsonObject("newUser").deepCopy();
        user.addProperty("userId", userId);
        user.addProperty("phoneNum", phone);
        user.addProperty("rennorelId", "RR" + userId);
        user.addProperty("uuid", UUID.randomUUID().toString());
        String name = "舞友" + phone.substring(phone.length() - 4);
        user.addProperty("userPlaintextName", name);
        user.addProperty("userName", Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
        b.table("users").add(String.valueOf(userId), user);
        return user;
    }

    private static Object modifyPreference(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        String info = form.getOrDefault("dancePreferenceInfo", "").trim();
        int level = form.containsKey("levelType") ? Backend.intField(form, "levelType") : 0;
        Set<Integer> tags = new LinkedHashSet<>();
        if (!info.isEmpty()) {
            for (String tag : info.split(",")) {
                try {
                    tags.add(Integer.parseInt(tag.trim()));
                } catch (NumberFormatException e) {
                    throw new Backend.Failure("A0400", "bad field dancePreferenceInfo");
                }
            }
        }
        user.addProperty("dancePreferenceInfo", info);
        user.addProperty("levelType", level);

        List<JsonObject> candidates = new ArrayList<>();
        if (tags.isEmpty()) {
            for (Map.Entry<String, JsonElement> entry : b.table("dances").entrySet()) {
                candidates.add(entry.getValue().getAsJsonObject());
            }
        } else {
            for (JsonElement e : login(b).getAsJsonArray("dancePreferenceList")) {
                JsonObject tag = e.getAsJsonObject();
                if (!tags.contains(tag.get("preferenceTag").getAsInt())) {
                    continue;
                }
                for (JsonElement id : tag.getAsJsonArray("courseIds")) {
                    JsonElement dance = b.table("dances").get(id.getAsString());
                    if (dance != null && !candidates.contains(dance.getAsJsonObject())) {
                        candidates.add(dance.getAsJsonObject());
                    }
                }
            }
        }
        candidates.removeIf(d -> DanceEndpoints.danceStatus(b, user, d) == DanceEndpoints.STATUS_OFFLINE);
        if (level > 0) {
            candidates.sort((x, y) -> Integer.compare(Math.abs(difficulty(x) - level), Math.abs(difficulty(y) - level)));
        }
        int max = login(b).has("recommendCount") ? login(b).get("recommendCount").getAsInt() : 4;
        JsonArray dances = new JsonArray();
        for (JsonObject stored : candidates.subList(0, Math.min(max, candidates.size()))) {
            dances.add(DanceEndpoints.servedDance(b, user, stored));
        }
        JsonObject data = new JsonObject();
        data.add("recommendDanceList", dances);
        boolean privilege = user.has("dancePrivilege") && user.get("dancePrivilege").getAsBoolean();
        JsonElement product = b.table("dance_settings").get("product");
        if (!privilege && product != null) {
            data.add("dancePrivilegeProduct", product.deepCopy());
        }
        return data;
    }

    private static int difficulty(JsonObject dance) {
        return dance.has("difficulty") ? dance.get("difficulty").getAsInt() : 1;
    }
}
