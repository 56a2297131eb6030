/*
 * Stand-in for the backend's Just Dance solo endpoints (not the real server): the dance list and
 * detail (ranking, like, collect), dance menus (list, detail, create, add / delete / sort dances,
 * edit, delete, like, collect, tags), search (hot words, results with recommendations when
 * nothing is found, leave a message), comments on dances and menus (pages by hot or newest,
 * replies, likes, send; deleting is MeEndpoints' comment/delete on the same "comments" table),
 * dance completion with its report kept and served again (courseReport/dance), the next dance of
 * a menu or recommendations, and the unlock page. Buying the dance card is CourseEndpoints'
 * subscribe/dance/buyPrivilegeCard (orders stay unpaid); the card is added to "products".
 *
 * Data (state tables shared with MeEndpoints): data/dances.json ("dances", keyed by courseId; a
 * dance's grooves are the timings the camera's pose track is scored against, its motionIds the
 * stages of its video, served as motionList), data/danceMenus.json
 * ("danceMenus", keyed by id, dances named by danceIds), data/comments.json ("comments", keyed by
 * id; minutesAgo is turned into a time at start), data/dance_settings.json (hot words, tag groups,
 * the dance card, seeded ranking scores, the dances' motions, joined into the "motions" table).
 * Per user, like / collect / unlock lists live in the
 * user's MeEndpoints profile (me.profiles.<userId>: collectedDances, collectedMenus,
 * unlockedDances, likedDances, likedMenus). Reports are kept in "danceReports" by id.
 * Dance status as served: 0 offline, 1 can be danced, 2 locked (VIP dance without the privilege
 * and not unlocked); a locked dance stays locked.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DanceEndpoints {

    public static final String BUCKET = "rennorel-course";
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_LOCKED = 2;
    public static final int MENU_TYPE_OFFICIAL = 1;
    public static final int MENU_TYPE_USER = 2;
    private static final int COMMENT_DANCE = 1;
    private static final int COMMENT_MENU = 2;
    /** Replies shown under a root comment in a page; the rest come from comment/children. */
    private static final int CHILD_PREVIEW = 2;
    private static final long MINUTE_MS = 60 * 1000L;

    private static final AtomicInteger MENU_ID = new AtomicInteger(3500);
    private static final AtomicInteger COMMENT_ID = new AtomicInteger(7500);
    private static final AtomicInteger REPORT_ID = new AtomicInteger(9000);
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(100);

    public static void register(Backend b) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : b.table("comments").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (c.has("minutesAgo")) {
                c.addProperty("ts", now - c.get("minutesAgo").getAsLong() * MINUTE_MS);
                c.remove("minutesAgo");
            }
        }
        JsonObject motions = settings(b).getAsJsonObject("motions");
        for (Map.Entry<String, JsonElement> e : motions == null ? new JsonObject().entrySet() : motions.entrySet()) {
            b.table("motions").add(e.getKey(), e.getValue().deepCopy());
        }
        JsonObject product = settings(b).getAsJsonObject("product");
        if (product != null && !b.table("products").has(product.get("productId").getAsString())) {
            b.table("products").add(product.get("productId").getAsString(), product.deepCopy());
        }

        // ------------------------------------------------------------ dances
        b.on("course/dance/list", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("topImage", media(b, settings(b).get("topImage")));
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
                list.add(servedDance(b, user, e.getValue().getAsJsonObject()));
            }
            data.add("courseList", list);
            return data;
        });
        b.on("course/dance/detail", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int courseId = Backend.intField(form, "courseId");
            JsonObject stored = storedDance(b, courseId);
            JsonObject profile = profile(b, userId(user));
            JsonObject course = servedDance(b, user, stored);
            if (form.containsKey("userCourseId")) {
                course.addProperty("userCourseId", Backend.intField(form, "userCourseId"));
            }
            JsonObject data = new JsonObject();
            data.add("danceCourse", course);
            data.add("portraitCourseVideo", course.get("portraitCourseVideo"));
            data.add("billboard", billboard(b, courseId, 5));
            JsonObject rank = userRank(b, courseId, user);
            if (rank != null) {
                data.add("userRank", rank);
            }
            data.addProperty("likeStatus", contains(profile, "likedDances", courseId) ? 1 : 0);
            data.addProperty("collectStatus", contains(profile, "collectedDances", courseId) ? 1 : 0);
            data.addProperty("likeCount", intOf(stored, "likeCount"));
            data.addProperty("collectCount", intOf(stored, "collectCount"));
            data.addProperty("commentCount", countComments(b, COMMENT_DANCE, courseId));
            data.addProperty("canTrain", course.get("danceStatus").getAsInt() == STATUS_OPEN);
            if (course.get("danceStatus").getAsInt() == STATUS_OFFLINE) {
                data.add("offlineImage", media(b, stored.get("offlineImage")));
                data.addProperty("offlineTip", stringOf(stored, "offlineTip"));
                data.addProperty("offlineToastTip", stringOf(stored, "offlineToastTip"));
            }
            return data;
        });
        b.on("course/dance/updateUserLike", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject stored = storedDance(b, Backend.intField(form, "danceCourseId"));
            toggle(profile(b, userId(user)), "likedDances", stored, "likeCount",
                    Backend.intField(form, "danceCourseId"), "1".equals(form.get("userLikeStatus")));
            return "success";
        });
        b.on("course/dance/updateUserCollect", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject stored = storedDance(b, Backend.intField(form, "danceCourseId"));
            toggle(profile(b, userId(user)), "collectedDances", stored, "collectCount",
                    Backend.intField(form, "danceCourseId"), "1".equals(form.get("userCollectStatus")));
            return "success";
        });

        // ------------------------------------------------------------ menus
        b.on("danceMenu/list", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int type = form.containsKey("danceMenuType") ? Backend.intField(form, "danceMenuType") : MENU_TYPE_OFFICIAL;
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonElement> e : b.table("danceMenus").entrySet()) {
                JsonObject menu = e.getValue().getAsJsonObject();
                boolean mine = intOf(menu, "userId") == userId(user);
                if (type == MENU_TYPE_USER ? mine && intOf(menu, "danceMenuType") == MENU_TYPE_USER
                        : intOf(menu, "danceMenuType") == MENU_TYPE_OFFICIAL) {
                    list.add(servedMenu(b, user, menu));
                }
            }
            JsonObject data = new JsonObject();
            data.add("danceMenuList", list);
            return data;
        });
        b.on("danceMenu/detail", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = storedMenu(b, Backend.intField(form, "danceMenuId"));
            if (intOf(menu, "hidden") == 0 && intOf(menu, "userId") != userId(user)) {
                throw new Backend.Failure("A0404", "舞单已设为私密");
            }
            JsonObject data = new JsonObject();
            data.add("danceMenu", servedMenu(b, user, menu));
            data.addProperty("commentCount", countComments(b, COMMENT_MENU, intOf(menu, "danceMenuId")));
            return data;
        });
        b.on("danceMenu/updateUserLike", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int id = Backend.intField(form, "danceMenuId");
            toggle(profile(b, userId(user)), "likedMenus", storedMenu(b, id), "likeCount", id,
                    "1".equals(form.get("userLikeStatus")));
            return "success";
        });
        b.on("danceMenu/updateUserCollect", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int id = Backend.intField(form, "danceMenuId");
            JsonObject menu = storedMenu(b, id);
            if (intOf(menu, "userId") == userId(user)) {
                throw new Backend.Failure("A0400", "不能收藏自己的舞单");
            }
            toggle(profile(b, userId(user)), "collectedMenus", menu, "collectCount", id,
                    "1".equals(form.get("userCollectStatus")));
            return "success";
        });
        b.on("danceMenu/create", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            String name = form.getOrDefault("danceMenuName", "").trim();
            if (name.isEmpty()) {
                throw new Backend.Failure("A0400", "请输入舞单名称");
            }
            JsonObject menu = new JsonObject();
            int id = MENU_ID.incrementAndGet();
            menu.addProperty("danceMenuId", id);
            menu.addProperty("danceMenuType", MENU_TYPE_USER);
            menu.addProperty("userId", userId(user));
            menu.addProperty("hidden", form.containsKey("hidden") ? Backend.intField(form, "hidden") : 1);
            menu.addProperty("danceMenuName", name);
            menu.addProperty("danceCount", 0);
            menu.addProperty("collectCount", 0);
            menu.addProperty("likeCount", 0);
            menu.add("label", labels(b, form.get("label")));
            menu.add("danceIds", new JsonArray());
            b.table("danceMenus").add(String.valueOf(id), menu);
            return servedMenu(b, user, menu);
        });
        b.on("danceMenu/createDance", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = ownMenu(b, user, Backend.intField(form, "danceMenuId"));
            int courseId = Backend.intField(form, "courseId");
            storedDance(b, courseId);
            JsonArray ids = menu.getAsJsonArray("danceIds");
            if (ids.contains(new JsonPrimitive(courseId))) {
                throw new Backend.Failure("A0400", "舞单里已经有这支舞了");
            }
            ids.add(courseId);
            JsonObject data = new JsonObject();
            data.addProperty("overAnHour", totalSeconds(b, ids) > 3600);
            return data;
        });
        b.on("danceMenu/deleteDance", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = ownMenu(b, user, Backend.intField(form, "danceMenuId"));
            if (!menu.getAsJsonArray("danceIds").remove(new JsonPrimitive(Backend.intField(form, "courseId")))) {
                throw new Backend.Failure("A0404", "舞单里没有这支舞");
            }
            return "SUCCESS";
        });
        b.on("danceMenu/sort", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = ownMenu(b, user, Backend.intField(form, "danceMenuId"));
            JsonArray old = menu.getAsJsonArray("danceIds");
            JsonArray sorted = new JsonArray();
            for (String id : form.getOrDefault("courseIdList", "").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                JsonPrimitive value = new JsonPrimitive(Integer.parseInt(id.trim()));
                if (!old.contains(value) || sorted.contains(value)) {
                    throw new Backend.Failure("A0400", "舞蹈顺序有误");
                }
                sorted.add(value);
            }
            if (sorted.size() != old.size()) {
                throw new Backend.Failure("A0400", "舞蹈顺序有误");
            }
            menu.add("danceIds", sorted);
            return "SUCCESS";
        });
        b.on("danceMenu/update", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = ownMenu(b, user, Backend.intField(form, "danceMenuId"));
            if (form.containsKey("danceMenuName")) {
                String name = form.get("danceMenuName").trim();
                if (name.isEmpty()) {
                    throw new Backend.Failure("A0400", "请输入舞单名称");
                }
                menu.addProperty("danceMenuName", name);
            }
            if (form.containsKey("hidden")) {
                menu.addProperty("hidden", Backend.intField(form, "hidden"));
            }
            if (form.containsKey("label")) {
                menu.add("label", labels(b, form.get("label")));
            }
            String image = form.get("danceMenuImageUrl");
            if (image != null && !image.isEmpty()) {
                JsonObject cover = new JsonObject();
                cover.addProperty("url", image);
                menu.add("danceMenuImage", cover);
            }
            return servedMenu(b, user, menu);
        });
        b.on("danceMenu/delete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject menu = ownMenu(b, user, Backend.intField(form, "danceMenuId"));
            b.table("danceMenus").remove(menu.get("danceMenuId").getAsString());
            return "SUCCESS";
        });
        b.on("danceMenu/label", form -> {
            InfraEndpoints.user(b, form);
            return settings(b).getAsJsonObject("labels").deepCopy();
        });

        // ------------------------------------------------------------ search
        b.on("search/hotword", form -> {
            InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("hotwordList", settings(b).getAsJsonArray("hotwords").deepCopy());
            return data;
        });
        b.on("search", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            String keyword = form.getOrDefault("keyword", "").trim();
            if (keyword.isEmpty()) {
                throw new Backend.Failure("A0400", "请输入搜索内容");
            }
            int dataType = form.containsKey("dataType") ? Backend.intField(form, "dataType") : 1;
            int page = form.containsKey("pageNumber") ? Math.max(1, Backend.intField(form, "pageNumber")) : 1;
            int size = form.containsKey("pageSize") ? Math.max(1, Backend.intField(form, "pageSize")) : 10;
            JsonObject data = new JsonObject();
            data.addProperty("requestId", String.valueOf(REQUEST_ID.incrementAndGet()));
            List<JsonObject> found = new ArrayList<>();
            if (dataType == 2) {
                for (Map.Entry<String, JsonElement> e : b.table("danceMenus").entrySet()) {
                    JsonObject menu = e.getValue().getAsJsonObject();
                    boolean visible = intOf(menu, "hidden") == 1 || intOf(menu, "userId") == userId(user);
                    if (visible && stringOf(menu, "danceMenuName").contains(keyword)) {
                        found.add(servedMenu(b, user, menu));
                    }
                }
                data.add("danceMenuResultList", results(page(found, page, size)));
                if (found.isEmpty()) {
                    List<JsonObject> recommend = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> e : b.table("danceMenus").entrySet()) {
                        if (intOf(e.getValue().getAsJsonObject(), "danceMenuType") == MENU_TYPE_OFFICIAL) {
                            recommend.add(servedMenu(b, user, e.getValue().getAsJsonObject()));
                        }
                    }
                    data.add("danceMenuRecommendList", results(recommend));
                }
            } else {
                for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
                    JsonObject dance = e.getValue().getAsJsonObject();
                    if (stringOf(dance, "courseName").contains(keyword) || stringOf(dance, "description").contains(keyword)) {
                        found.add(servedDance(b, user, dance));
                    }
                }
                data.add("danceResultList", results(page(found, page, size)));
                if (found.isEmpty()) {
                    List<JsonObject> recommend = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
                        JsonObject dance = servedDance(b, user, e.getValue().getAsJsonObject());
                        if (dance.get("danceStatus").getAsInt() != STATUS_OFFLINE && recommend.size() < 4) {
                            recommend.add(dance);
                        }
                    }
                    data.add("danceRecommendList", results(recommend));
                }
            }
            return data;
        });
        b.on("search/leaveMessage", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            String message = form.getOrDefault("messageContent", "").trim();
            if (message.isEmpty()) {
                throw new Backend.Failure("A0400", "请输入留言内容");
            }
            JsonObject row = new JsonObject();
            row.addProperty("userId", userId(user));
            row.addProperty("messageContent", message);
            row.addProperty("requestId", form.getOrDefault("requestId", ""));
            row.addProperty("ts", System.currentTimeMillis());
            JsonObject table = b.table("danceLeaveMessages");
            table.add(String.valueOf(table.size() + 1), row);
            return "success";
        });

        // ------------------------------------------------------------ comments
        b.on("comment/dance/page", form -> commentPage(b, form, COMMENT_DANCE, Backend.intField(form, "courseId")));
        b.on("comment/danceMenu/page", form -> commentPage(b, form, COMMENT_MENU, Backend.intField(form, "danceMenuId")));
        b.on("comment/dance/send", form -> sendComment(b, form, COMMENT_DANCE));
        b.on("comment/danceMenu/send", form -> sendComment(b, form, COMMENT_MENU));
        b.on("comment/children", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject root = storedComment(b, Backend.intField(form, "commentId"));
            int size = form.containsKey("pageSize") ? Math.max(1, Backend.intField(form, "pageSize")) : 10;
            List<JsonObject> children = children(b, intOf(root, "commentId"));
            List<JsonObject> page;
            if (form.containsKey("lastCommentId") && Backend.intField(form, "lastCommentId") > 0) {
                int last = Backend.intField(form, "lastCommentId");
                List<JsonObject> after = new ArrayList<>();
                for (JsonObject c : children) {
                    if (intOf(c, "commentId") > last) {
                        after.add(c);
                    }
                }
                page = page(after, 1, size);
            } else {
                int number = form.containsKey("pageNumber") ? Math.max(1, Backend.intField(form, "pageNumber")) : 1;
                page = page(children, number, size);
            }
            JsonObject comment = servedComment(b, user, root, true);
            JsonArray list = new JsonArray();
            for (JsonObject c : page) {
                list.add(servedComment(b, user, c, false));
            }
            comment.add("childCommentList", list);
            JsonObject data = new JsonObject();
            data.add("comment", comment);
            return data;
        });
        b.on("comment/like", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject comment = storedComment(b, Backend.intField(form, "commentId"));
            JsonArray likedBy = comment.has("likedBy") ? comment.getAsJsonArray("likedBy") : new JsonArray();
            comment.add("likedBy", likedBy);
            JsonPrimitive me = new JsonPrimitive(userId(user));
            if ("1".equals(form.get("likeStatus"))) {
                if (!likedBy.contains(me)) {
                    likedBy.add(me);
                }
            } else {
                likedBy.remove(me);
            }
            JsonObject data = new JsonObject();
            data.addProperty("likeCount", likedBy.size());
            data.addProperty("userLike", likedBy.contains(me));
            return data;
        });

        // ------------------------------------------------------------ session end
        b.on("course/dance/complete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int courseId = Backend.intField(form, "courseId");
            JsonObject stored = storedDance(b, courseId);
            if (servedDance(b, user, stored).get("danceStatus").getAsInt() != STATUS_OPEN) {
                throw new Backend.Failure("A0403", "这支舞还未解锁");
            }
            return complete(b, user, stored, form);
        });
        b.on("courseReport/dance", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonElement report = b.table("danceReports").get(form.getOrDefault("courseReportId", ""));
            if (report == null || intOf(report.getAsJsonObject(), "userId") != userId(user)) {
                throw new Backend.Failure("A0404", "报告不存在");
            }
            return reportAnswer(b, user, report.getAsJsonObject(), 0);
        });
        b.on("course/dance/complete/next", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int courseId = Backend.intField(form, "courseId");
            int count = form.containsKey("nextCount") ? Math.max(1, Backend.intField(form, "nextCount")) : 3;
            int menuId = form.containsKey("danceMenuId") ? Backend.intField(form, "danceMenuId") : 0;
            JsonObject data = new JsonObject();
            if (menuId > 0) {
                JsonArray ids = storedMenu(b, menuId).getAsJsonArray("danceIds");
                int index = -1;
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i).getAsInt() == courseId) {
                        index = i;
                    }
                }
                JsonArray next = new JsonArray();
                for (int i = index + 1; i < ids.size() && next.size() < count; i++) {
                    JsonElement dance = b.table("dances").get(ids.get(i).getAsString());
                    if (dance != null) {
                        next.add(servedDance(b, user, dance.getAsJsonObject()));
                    }
                }
                data.addProperty("currentDanceIndex", index + 1);
                data.addProperty("totalDanceCount", ids.size());
                data.add("nextCourseList", next);
            } else {
                JsonArray recommend = new JsonArray();
                for (Map.Entry<String, JsonElement> e : b.table("dances").entrySet()) {
                    JsonObject dance = servedDance(b, user, e.getValue().getAsJsonObject());
                    if (intOf(dance, "courseId") != courseId && dance.get("danceStatus").getAsInt() != STATUS_OFFLINE
                            && recommend.size() < count) {
                        recommend.add(dance);
                    }
                }
                data.add("recommendedDanceCourse", recommend);
            }
            return data;
        });
        b.on("course/dance/unlockPage", form -> {
            InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("contentImage", media(b, settings(b).get("unlockContentImage")));
            JsonArray products = new JsonArray();
            products.add(settings(b).getAsJsonObject("product").deepCopy());
            data.add("productList", products);
            return data;
        });
    }

    // ---------------------------------------------------------------- dances

    private static JsonObject settings(Backend b) {
        return b.table("dance_settings");
    }

    private static JsonObject storedDance(Backend b, int courseId) throws Backend.Failure {
        JsonElement dance = b.table("dances").get(String.valueOf(courseId));
        if (dance == null) {
            throw new Backend.Failure("A0404", "舞蹈不存在");
        }
        return dance.getAsJsonObject();
    }

    /** A dance as the app reads it: media URLs, the user's status, no server-only fields. */
    static JsonObject servedDance(Backend b, JsonObject user, JsonObject stored) {
        JsonObject dance = stored.deepCopy();
        for (String key : new String[]{"likeCount", "collectCount", "offlineTip", "offlineToastTip", "offlineImage"}) {
            dance.remove(key);
        }
        for (String key : new String[]{"image", "courseVideo", "portraitCourseVideo"}) {
            if (dance.has(key)) {
                dance.add(key, media(b, dance.get(key)));
            }
        }
        if (dance.has("courseVideo")) { // the dance's preview is its video
            dance.add("coursePreviewVideo", dance.get("courseVideo").deepCopy());
        }
        dance.addProperty("danceStatus", danceStatus(b, user, stored));
        JsonArray motionList = new JsonArray();
        for (JsonElement id : dance.has("motionIds") ? dance.getAsJsonArray("motionIds") : new JsonArray()) {
            JsonElement motion = b.table("motions").get(id.getAsString());
            if (motion != null) {
                motionList.add(motion.deepCopy());
            }
        }
        dance.remove("motionIds");
        dance.add("motionList", motionList);
        if (!dance.has("courseStyle")) {
            dance.addProperty("courseStyle", 5);
        }
        return dance;
    }

    /** 0 offline; a VIP dance is locked (2) unless the user has the privilege or unlocked it; else 1. */
    static int danceStatus(Backend b, JsonObject user, JsonObject stored) {
        if (stored.has("danceStatus") && stored.get("danceStatus").getAsInt() == STATUS_OFFLINE) {
            return STATUS_OFFLINE;
        }
        boolean vip = stored.has("vipCourse") && stored.get("vipCourse").getAsBoolean();
        if (!vip) {
            return STATUS_OPEN;
        }
        boolean privilege = user.has("dancePrivilege") && user.get("dancePrivilege").getAsBoolean();
        int courseId = intOf(stored, "courseId");
        return privilege || contains(profile(b, userId(user)), "unlockedDances", courseId) ? STATUS_OPEN : STATUS_LOCKED;
    }

    /** An ImageModel / VideoModel with its object URL added from ossFileId. */
    private static JsonElement media(Backend b, JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return element == null ? JsonNull.INSTANCE : element;
        }
        JsonObject media = element.getAsJsonObject().deepCopy();
        if (media.has("ossFileId") && !media.has("url")) {
            media.addProperty("url", InfraEndpoints.objectUrl(b, BUCKET, media.get("ossFileId").getAsString()));
        }
        return media;
    }

    private static int totalSeconds(Backend b, JsonArray ids) {
        int total = 0;
        for (JsonElement id : ids) {
            JsonElement dance = b.table("dances").get(id.getAsString());
            if (dance != null) {
                total += intOf(dance.getAsJsonObject(), "danceDuration");
            }
        }
        return total;
    }

    // ---------------------------------------------------------------- ranking

    /** Best score per user of a dance: seeded scores, then the reports kept. */
    private static JsonObject ranking(Backend b, int courseId) {
        JsonObject ranking = settings(b).has("ranking") ? settings(b).getAsJsonObject("ranking") : new JsonObject();
        settings(b).add("ranking", ranking);
        String key = String.valueOf(courseId);
        if (!ranking.has(key)) {
            ranking.add(key, new JsonObject());
        }
        return ranking.getAsJsonObject(key);
    }

    private static List<Map.Entry<String, JsonElement>> sortedRanking(Backend b, int courseId) {
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(ranking(b, courseId).entrySet());
        entries.sort((x, y) -> Double.compare(y.getValue().getAsDouble(), x.getValue().getAsDouble()));
        return entries;
    }

    private static JsonArray billboard(Backend b, int courseId, int max) {
        JsonArray list = new JsonArray();
        List<Map.Entry<String, JsonElement>> entries = sortedRanking(b, courseId);
        for (int i = 0; i < entries.size() && i < max; i++) {
            list.add(rankItem(b, Integer.parseInt(entries.get(i).getKey()), i + 1, entries.get(i).getValue().getAsFloat()));
        }
        return list;
    }

    private static JsonObject userRank(Backend b, int courseId, JsonObject user) {
        List<Map.Entry<String, JsonElement>> entries = sortedRanking(b, courseId);
        for (int i = 0; i < entries.size(); i++) {
            if (Integer.parseInt(entries.get(i).getKey()) == userId(user)) {
                return rankItem(b, userId(user), i + 1, entries.get(i).getValue().getAsFloat());
            }
        }
        return rankItem(b, userId(user), 0, 0);
    }

    private static JsonObject rankItem(Backend b, int userId, int rank, float score) {
        JsonObject person = person(b, userId);
        JsonObject item = new JsonObject();
        item.addProperty("rank", rank);
        item.addProperty("score", score);
        item.addProperty("userId", userId);
        item.addProperty("userName", person == null ? "" : displayName(person));
        item.addProperty("dancePrivilege", person != null && person.has("dancePrivilege") && person.get("dancePrivilege").getAsBoolean());
        if (person != null && person.has("avatarUrl") && !person.get("avatarUrl").getAsString().isEmpty()) {
            JsonObject picture = new JsonObject();
            picture.addProperty("url", person.get("avatarUrl").getAsString());
            item.add("profilePicture", picture);
        }
        return item;
    }

    // ---------------------------------------------------------------- menus

    private static JsonObject storedMenu(Backend b, int id) throws Backend.Failure {
        JsonElement menu = b.table("danceMenus").get(String.valueOf(id));
        if (menu == null) {
            throw new Backend.Failure("A0404", "舞单不存在");
        }
        JsonObject stored = menu.getAsJsonObject();
        if (!stored.has("danceIds")) {
            stored.add("danceIds", new JsonArray());
        }
        return stored;
    }

    private static JsonObject ownMenu(Backend b, JsonObject user, int id) throws Backend.Failure {
        JsonObject menu = storedMenu(b, id);
        if (intOf(menu, "danceMenuType") != MENU_TYPE_USER || intOf(menu, "userId") != userId(user)) {
            throw new Backend.Failure("A0403", "只能修改自己创建的舞单");
        }
        return menu;
    }

    private static JsonObject servedMenu(Backend b, JsonObject user, JsonObject stored) {
        JsonObject menu = stored.deepCopy();
        menu.remove("danceIds");
        JsonArray list = new JsonArray();
        int calorie = 0;
        int seconds = 0;
        int locked = 0;
        for (JsonElement id : stored.getAsJsonArray("danceIds")) {
            JsonElement dance = b.table("dances").get(id.getAsString());
            if (dance == null) {
                continue;
            }
            JsonObject served = servedDance(b, user, dance.getAsJsonObject());
            calorie += (int) Math.ceil(served.has("consumedCalories") ? served.get("consumedCalories").getAsDouble() : 0);
            seconds += intOf(served, "danceDuration");
            if (served.get("danceStatus").getAsInt() == STATUS_LOCKED) {
                locked++;
            }
            list.add(served);
        }
        menu.add("danceList", list);
        menu.addProperty("danceNumber", list.size());
        menu.addProperty("danceMenuTotalCalorie", calorie);
        menu.addProperty("danceMenuDuration", String.format(Locale.US, "%d分钟", (seconds + 59) / 60));
        menu.addProperty("lockDanceCount", locked);
        int menuId = intOf(stored, "danceMenuId");
        JsonObject profile = profile(b, userId(user));
        menu.addProperty("userLikeStatus", contains(profile, "likedMenus", menuId) ? 1 : 0);
        menu.addProperty("userCollectStatus", contains(profile, "collectedMenus", menuId) ? 1 : 0);
        menu.addProperty("mySelfBuilt", intOf(stored, "danceMenuType") == MENU_TYPE_USER && intOf(stored, "userId") == userId(user));
        if (menu.has("danceMenuImage")) {
            menu.add("danceMenuImage", media(b, menu.get("danceMenuImage")));
        }
        if (!menu.has("label")) {
            menu.add("label", new JsonArray());
        }
        if (intOf(stored, "danceMenuType") == MENU_TYPE_USER) {
            JsonObject owner = person(b, intOf(stored, "userId"));
            if (owner != null) {
                menu.add("user", owner);
            }
        }
        if (list.size() == 0) {
            menu.addProperty("noDanceTip", "舞单里还没有舞蹈，快去添加吧");
        }
        return menu;
    }

    /** Tags (DanceMenuTagModel) of a comma list of label ids. */
    private static JsonArray labels(Backend b, String ids) {
        JsonArray chosen = new JsonArray();
        if (ids == null || ids.trim().isEmpty()) {
            return chosen;
        }
        for (String id : ids.split(",")) {
            for (Map.Entry<String, JsonElement> group : settings(b).getAsJsonObject("labels").entrySet()) {
                for (JsonElement tag : group.getValue().getAsJsonArray()) {
                    if (tag.getAsJsonObject().get("labelId").getAsString().equals(id.trim())) {
                        chosen.add(tag.deepCopy());
                    }
                }
            }
        }
        return chosen;
    }

    // ---------------------------------------------------------------- comments

    private static JsonObject storedComment(Backend b, int id) throws Backend.Failure {
        JsonElement comment = b.table("comments").get(String.valueOf(id));
        if (comment == null) {
            throw new Backend.Failure("A0404", "评论已删除");
        }
        return comment.getAsJsonObject();
    }

    private static boolean belongs(JsonObject comment, int type, int targetId) {
        return intOf(comment, "commentType") == type
                && intOf(comment, type == COMMENT_DANCE ? "courseId" : "danceMenuId") == targetId;
    }

    private static int countComments(Backend b, int type, int targetId) {
        int count = 0;
        for (Map.Entry<String, JsonElement> e : b.table("comments").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (belongs(c, type, targetId) && (intOf(c, "rootCommentId") == 0 || b.table("comments").has(String.valueOf(intOf(c, "rootCommentId"))))) {
                count++;
            }
        }
        return count;
    }

    private static List<JsonObject> children(Backend b, int rootId) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : b.table("comments").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (intOf(c, "rootCommentId") == rootId && rootId != 0) {
                list.add(c);
            }
        }
        list.sort((x, y) -> Integer.compare(intOf(x, "commentId"), intOf(y, "commentId")));
        return list;
    }

    private static JsonObject commentPage(Backend b, Map<String, String> form, int type, int targetId) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int size = form.containsKey("pageSize") ? Math.max(1, Backend.intField(form, "pageSize")) : 10;
        int sortType = form.containsKey("sortType") ? Backend.intField(form, "sortType") : 1;
        List<JsonObject> roots = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : b.table("comments").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (belongs(c, type, targetId) && intOf(c, "rootCommentId") == 0) {
                roots.add(c);
            }
        }
        List<JsonObject> page;
        if (sortType == 2) {
            // newest first; the last id loaded is the cursor
            roots.sort((x, y) -> Integer.compare(intOf(y, "commentId"), intOf(x, "commentId")));
            if (form.containsKey("lastCommentId") && Backend.intField(form, "lastCommentId") > 0) {
                int last = Backend.intField(form, "lastCommentId");
                List<JsonObject> older = new ArrayList<>();
                for (JsonObject c : roots) {
                    if (intOf(c, "commentId") < last) {
                        older.add(c);
                    }
                }
                page = page(older, 1, size);
            } else {
                page = page(roots, 1, size);
            }
        } else {
            roots.sort((x, y) -> {
                int byLikes = Integer.compare(likes(y), likes(x));
                return byLikes != 0 ? byLikes : Integer.compare(intOf(y, "commentId"), intOf(x, "commentId"));
            });
            int number = form.containsKey("pageNumber") ? Math.max(1, Backend.intField(form, "pageNumber")) : 1;
            page = page(roots, number, size);
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : page) {
            list.add(servedComment(b, user, c, true));
        }
        JsonObject data = new JsonObject();
        data.add("comments", list);
        return data;
    }

    private static JsonObject sendComment(Backend b, Map<String, String> form, int type) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        String content = form.getOrDefault("commentContent", "").trim();
        if (content.isEmpty()) {
            throw new Backend.Failure("A0400", "评论内容不能为空");
        }
        int targetId = Backend.intField(form, type == COMMENT_DANCE ? "courseId" : "danceMenuId");
        if (type == COMMENT_DANCE) {
            storedDance(b, targetId);
        } else {
            storedMenu(b, targetId);
        }
        int parentId = form.containsKey("parentCommentId") ? Backend.intField(form, "parentCommentId") : 0;
        int rootId = 0;
        if (parentId > 0) {
            JsonObject parent = storedComment(b, parentId);
            rootId = intOf(parent, "rootCommentId") == 0 ? parentId : intOf(parent, "rootCommentId");
        }
        JsonObject comment = new JsonObject();
        int id = COMMENT_ID.incrementAndGet();
        comment.addProperty("commentId", id);
        comment.addProperty("commentType", type);
        comment.addProperty("courseId", type == COMMENT_DANCE ? targetId : 0);
        comment.addProperty("danceMenuId", type == COMMENT_MENU ? targetId : 0);
        comment.addProperty("userId", userId(user));
        comment.addProperty("parentCommentId", parentId);
        comment.addProperty("rootCommentId", rootId);
        comment.addProperty("commentContent", content);
        comment.addProperty("ts", System.currentTimeMillis());
        comment.add("likedBy", new JsonArray());
        b.table("comments").add(String.valueOf(id), comment);
        return servedComment(b, user, comment, false);
    }

    private static int likes(JsonObject comment) {
        return comment.has("likedBy") ? comment.getAsJsonArray("likedBy").size() : 0;
    }

    private static JsonObject servedComment(Backend b, JsonObject user, JsonObject stored, boolean withChildren) {
        JsonObject comment = stored.deepCopy();
        comment.remove("likedBy");
        comment.remove("ts");
        long ts = stored.has("ts") ? stored.get("ts").getAsLong() : System.currentTimeMillis();
        comment.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts)));
        comment.addProperty("createTimeStr", timeText(ts));
        comment.addProperty("likeCount", likes(stored));
        comment.addProperty("userLike", stored.has("likedBy") && stored.getAsJsonArray("likedBy").contains(new JsonPrimitive(userId(user))));
        JsonObject author = person(b, intOf(stored, "userId"));
        if (author != null) {
            comment.add("user", author);
        }
        int parentId = intOf(stored, "parentCommentId");
        if (parentId > 0) { // a reply's rows name its parent, the root included
            JsonElement parent = b.table("comments").get(String.valueOf(parentId));
            if (parent != null) {
                comment.add("parentComment", servedComment(b, user, parent.getAsJsonObject(), false));
            }
        }
        if (withChildren) {
            List<JsonObject> children = children(b, intOf(stored, "commentId"));
            comment.addProperty("replyCount", children.size());
            JsonArray preview = new JsonArray();
            for (int i = 0; i < children.size() && i < CHILD_PREVIEW; i++) {
                preview.add(servedComment(b, user, children.get(i), false));
            }
            comment.add("childCommentList", preview);
        }
        return comment;
    }

    private static String timeText(long ts) {
        long minutes = Math.max(0, (System.currentTimeMillis() - ts) / MINUTE_MS);
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(ts));
    }

    // ---------------------------------------------------------------- report

    private static JsonObject complete(Backend b, JsonObject user, JsonObject stored, Map<String, String> form) {
        int courseId = intOf(stored, "courseId");
        float score = (float) number(form.get("courseScore"));
        int previousRank = userRank(b, courseId, user).get("rank").getAsInt();
        JsonObject ranking = ranking(b, courseId);
        String me = String.valueOf(userId(user));
        boolean recordBreaking = !ranking.has(me) || score > ranking.get(me).getAsFloat();
        if (recordBreaking) {
            ranking.addProperty(me, score);
        }
        stored.addProperty("completeNumber", intOf(stored, "completeNumber") + 1);
        int menuId = form.containsKey("danceMenuId") ? (int) number(form.get("danceMenuId")) : 0;
        JsonElement menu = menuId > 0 ? b.table("danceMenus").get(String.valueOf(menuId)) : null;
        if (menu != null) {
            menu.getAsJsonObject().addProperty("danceCount", intOf(menu.getAsJsonObject(), "danceCount") + 1);
        }

        JsonObject report = new JsonObject();
        int id = REPORT_ID.incrementAndGet();
        report.addProperty("courseReportId", id);
        report.addProperty("userId", userId(user));
        report.addProperty("courseId", courseId);
        report.addProperty("courseStyle", 5);
        report.addProperty("courseName", stringOf(stored, "courseName"));
        report.add("courseImg", media(b, stored.get("image")));
        report.addProperty("courseScore", score);
        report.addProperty("caloriesConsumed", (float) number(form.get("caloriesConsumed")));
        report.addProperty("courseCompleteTime", number(form.get("courseCompleteTime")));
        report.addProperty("finished", "true".equals(form.get("isFinished")));
        report.addProperty("grading", grade(score));
        report.addProperty("recordBreaking", recordBreaking);
        report.addProperty("ts", System.currentTimeMillis());
        report.addProperty("danceMenuId", menuId);
        JsonObject info = parseObject(form.get("danceCompleteInfo"));
        if (info != null) {
            report.add("danceCompleteInfo", info);
        } else {
            JsonObject empty = new JsonObject();
            for (String key : new String[]{"dancerCount", "comboCount", "perfectCount", "goodCount", "missCount"}) {
                empty.addProperty(key, 0);
            }
            empty.addProperty("dancingQueen", false);
            report.add("danceCompleteInfo", empty);
        }
        b.table("danceReports").add(String.valueOf(id), report);
        return reportAnswer(b, user, report, previousRank);
    }

    private static JsonObject reportAnswer(Backend b, JsonObject user, JsonObject report, int previousRank) {
        int courseId = intOf(report, "courseId");
        JsonObject courseReport = report.deepCopy();
        courseReport.addProperty("currentRank", userRank(b, courseId, user).get("rank").getAsInt());
        courseReport.add("user", InfraEndpoints.publicUser(user));
        JsonObject data = new JsonObject();
        data.add("courseReport", courseReport);
        data.add("billboard", billboard(b, courseId, 5));
        boolean privilege = user.has("dancePrivilege") && user.get("dancePrivilege").getAsBoolean();
        if (!privilege && settings(b).has("product")) {
            data.add("dancePrivilegeProduct", settings(b).getAsJsonObject("product").deepCopy());
        }
        // today's totals over the user's dance reports
        long dayStart = System.currentTimeMillis() - System.currentTimeMillis() % (24 * 60 * MINUTE_MS);
        double seconds = 0;
        double calories = 0;
        int finished = 0;
        for (Map.Entry<String, JsonElement> e : b.table("danceReports").entrySet()) {
            JsonObject r = e.getValue().getAsJsonObject();
            if (intOf(r, "userId") == userId(user) && r.get("ts").getAsLong() >= dayStart) {
                seconds += r.get("courseCompleteTime").getAsDouble();
                calories += r.get("caloriesConsumed").getAsDouble();
                finished++;
            }
        }
        data.addProperty("todayTotalExerciseTime", seconds);
        data.addProperty("todayTotalCaloriesConsumed", calories);
        data.addProperty("finishDanceCount", finished);
        data.addProperty("totalDanceMinutes", (int) Math.ceil(seconds / 60));
        data.addProperty("totalCalorie", (float) calories);
        int menuId = intOf(report, "danceMenuId");
        JsonElement menu = menuId > 0 ? b.table("danceMenus").get(String.valueOf(menuId)) : null;
        if (menu != null && menu.getAsJsonObject().has("danceIds")) {
            JsonArray ids = menu.getAsJsonObject().getAsJsonArray("danceIds");
            data.addProperty("lastDance", ids.size() > 0 && ids.get(ids.size() - 1).getAsInt() == courseId);
        }
        return data;
    }

    /** S / A / B / C / D from the score (0-100). */
    static String grade(float score) {
        if (score >= 90) {
            return "S";
        }
        if (score >= 75) {
            return "A";
        }
        if (score >= 60) {
            return "B";
        }
        if (score >= 40) {
            return "C";
        }
        return "D";
    }

    // ---------------------------------------------------------------- helpers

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
        for (String list : new String[]{"collectedDances", "collectedMenus", "unlockedDances", "likedDances", "likedMenus"}) {
            if (!profile.has(list)) {
                profile.add(list, new JsonArray());
            }
        }
        return profile;
    }

    private static boolean contains(JsonObject profile, String list, int id) {
        return profile.has(list) && profile.getAsJsonArray(list).contains(new JsonPrimitive(id));
    }

    /** Adds or removes id in the profile list; the counter on the record follows. */
    private static void toggle(JsonObject profile, String list, JsonObject record, String counter, int id, boolean on) {
        JsonArray ids = profile.getAsJsonArray(list);
        JsonPrimitive value = new JsonPrimitive(id);
        if (on && !ids.contains(value)) {
            ids.add(value);
            record.addProperty(counter, intOf(record, counter) + 1);
        } else if (!on && ids.remove(value)) {
            record.addProperty(counter, Math.max(0, intOf(record, counter) - 1));
        }
    }

    /**
     * A user record or one of MeEndpoints' people, as LoginModel (no token) with the name shown in
     * plain text: comment rows and menu owners put userName on screen as it comes.
     */
    private static JsonObject person(Backend b, int userId) {
        JsonElement user = b.table("users").get(String.valueOf(userId));
        JsonObject copy = null;
        if (user != null) {
            copy = InfraEndpoints.publicUser(user.getAsJsonObject());
            copy.remove("token");
        } else {
            JsonObject people = b.table("me").has("people") ? b.table("me").getAsJsonObject("people") : null;
            JsonElement person = people == null ? null : people.get(String.valueOf(userId));
            copy = person == null ? null : person.getAsJsonObject().deepCopy();
        }
        if (copy != null) {
            copy.addProperty("userName", displayName(copy));
        }
        return copy;
    }

    /** userPlaintextName, else userName decoded when it is base64 of UTF-8 text, else userName. */
    private static String displayName(JsonObject person) {
        if (person.has("userPlaintextName") && !person.get("userPlaintextName").getAsString().isEmpty()) {
            return person.get("userPlaintextName").getAsString();
        }
        String name = stringOf(person, "userName");
        if (name.matches("[A-Za-z0-9+/]+={0,2}") && name.length() % 4 == 0) {
            try {
                java.nio.charset.CharsetDecoder decoder = java.nio.charset.StandardCharsets.UTF_8.newDecoder();
                return decoder.decode(java.nio.ByteBuffer.wrap(java.util.Base64.getDecoder().decode(name))).toString();
            } catch (Exception e) {
                return name;
            }
        }
        return name;
    }

    private static JsonArray results(List<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            JsonObject result = new JsonObject();
            result.add("resultData", item);
            result.addProperty("resultType", 1);
            list.add(result);
        }
        return list;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static int userId(JsonObject user) {
        return user.get("userId").getAsInt();
    }

    private static int intOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String stringOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject parseObject(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
