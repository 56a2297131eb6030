/*
 * Stand-in for the backend's course endpoints (not the real server): discipline / physical-test /
 * novice course detail and motion lists, course / motion / accompany / physical / novice
 * completion with the report kept and served again (courseReport), and the pay endpoints the
 * course pay sheets drive (buy privilege card, WeChat / Alipay orders and their queries), where
 * an order is created unpaid and every order query answers "unpaid".
 *
 * Data: data/courses.json (courses keyed by id, motions named by motionIds), data/motions.json
 * (motions keyed by id), data/course_settings.json (the physical test and novice course ids).
 * Media fields carry an OSS key ("ossFileId"); answers add the object URLs (bucket
 * rennorel-course, objects under data/oss/rennorel-course), and a course's resourceUrlList lists
 * every downloadable file (videos, OSS audios) that the app presigns (oss/presignedUrl) and
 * downloads before training. Reports are kept in state member "courseReports" by id.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CourseEndpoints {

    public static final String BUCKET = "rennorel-course";
    /** statusCode of an order query while the order is not paid (any code but A0000 is a failure). */
    public static final String ORDER_UNPAID = "B0402";

    private static final AtomicInteger REPORT_ID = new AtomicInteger(5000);
    private static final AtomicInteger ORDER_ID = new AtomicInteger(80000);

    public static void register(Backend b) {
        b.on("course/detail", form -> {
            InfraEndpoints.user(b, form);
            JsonObject course = servedCourse(b, Backend.intField(form, "courseId"));
            applyUserCourse(course, form);
            return course;
        });
        b.on("motion/list", form -> {
            InfraEndpoints.user(b, form);
            return servedCourse(b, Backend.intField(form, "courseId")).get("motionList");
        });
        b.on("course/getNoviceCourse", form -> {
            InfraEndpoints.user(b, form);
            return servedCourse(b, settings(b, "novice").get("courseId").getAsInt());
        });
        b.on("course/physical/detail", form -> {
            InfraEndpoints.user(b, form);
            JsonObject physical = settings(b, "physical").deepCopy();
            JsonObject course = servedCourse(b, physical.get("courseId").getAsInt());
            applyUserCourse(course, form);
            physical.remove("courseId");
            physical.remove("noviceCourseId");
            physical.add("course", course);
            physical.addProperty("testCount", count(b, "physicalReports", user(b, form)));
            return physical;
        });

        b.on("course/complete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject course = servedCourse(b, Backend.intField(form, "courseId"));
            JsonObject report = report(b, user, course, form, parseArray(form.get("motionCompleteInfo")));
            report.addProperty("calorieHistogram", form.getOrDefault("calorieHistogram", ""));
            return keep(b, report);
        });
        b.on("course/accompany/complete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject course = servedCourse(b, Backend.intField(form, "courseId"));
            JsonObject report = report(b, user, course, form, parseArray(form.get("motionCompleteInfo")));
            report.addProperty("calorieHistogram", form.getOrDefault("calorieHistogram", ""));
            return keep(b, report);
        });
        b.on("motion/complete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject motion = servedMotion(b, Backend.intField(form, "motionId"));
            // a single motion wrapped as a course
            JsonObject course = new JsonObject();
            course.addProperty("courseId", 0);
            course.addProperty("courseName", motion.get("motionName").getAsString());
            course.addProperty("courseStyle", 1);
            JsonArray motions = new JsonArray();
            motions.add(motion);
            course.add("motionList", motions);
            JsonObject info = new JsonObject();
            info.addProperty("motionId", motion.get("motionId").getAsInt());
            info.addProperty("motionName", motion.get("motionName").getAsString());
            info.addProperty("counterFloaterTouch", number(form.get("counterFloaterTouch")));
            info.addProperty("assistantFloaterTouch", number(form.get("assistantFloaterTouch")));
            info.addProperty("realHoldingTime", number(form.get("realHoldingTime")));
            info.addProperty("countdownLeft", number(form.get("countdownLeft")));
            info.addProperty("poseRuleTriggerCount", number(form.get("poseRuleTriggerCount")));
            JsonArray infos = new JsonArray();
            infos.add(info);
            double countdown = motion.has("motionCountdown") ? motion.get("motionCountdown").getAsDouble() : 0;
            form.put("courseCompleteTime", String.valueOf(Math.max(0, countdown - number(form.get("countdownLeft")))));
            return keep(b, report(b, user, course, form, infos));
        });
        b.on("courseReport", form -> {
            InfraEndpoints.user(b, form);
            JsonElement report = b.table("courseReports").get(form.getOrDefault("courseReportId", ""));
            if (report == null) {
                throw new Backend.Failure("A0404", "报告不存在");
            }
            return report;
        });
        b.on("course/physical/complete", form -> physicalComplete(b, InfraEndpoints.user(b, form), form));
        b.on("course/noviceCourse/complete", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            user.addProperty("noviceCourseComplete", true);
            user.addProperty("novice", false);
            return null;
        });

        // ---- pay: orders are created unpaid; queries answer unpaid
        b.on("subscribe/dance/buyPrivilegeCard", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject product = product(b, form.get("productId"));
            JsonObject order = new JsonObject();
            int orderId = ORDER_ID.incrementAndGet();
            order.addProperty("orderId", orderId);
            order.addProperty("productId", form.get("productId"));
            order.addProperty("totalFee", product == null || !product.has("price") ? 0 : product.get("price").getAsInt());
            order.addProperty("status", 0);
            order.addProperty("userId", user.get("userId").getAsInt());
            order.addProperty("paid", false);
            b.table("orders").add(String.valueOf(orderId), order);
            JsonObject data = order.deepCopy();
            data.remove("userId");
            data.remove("paid");
            return data;
        });
        b.on("subscribe/wxPay", form -> {
            JsonObject order = order(b, form);
            JsonObject data = new JsonObject();
            data.addProperty("state", order.get("paid").getAsBoolean() ? 1 : 0);
            // Unlike real WeChat Pay app payment, where the prepay id comes from WeChat's order
            // API and the sign is computed over these parameters, this stub fills in a fixed app
            // id, partner id and sign and builds the prepay id and nonce from the order id, so the
            // WeChat SDK would not accept these parameters.
            data.addProperty("appId", "wx-standin");
            data.addProperty("partnerId", "standin-partner");
            data.addProperty("prepayId", "prepay-" + order.get("orderId").getAsInt());
            data.addProperty("packageValue", "Sign=WXPay");
            data.addProperty("nonceStr", Integer.toHexString(order.get("orderId").getAsInt()));
            data.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("sign", "standin");
            return data;
        });
        b.on("subscribe/aliPay", form -> {
            JsonObject order = order(b, form);
            JsonObject data = new JsonObject();
            data.addProperty("state", order.get("paid").getAsBoolean() ? 1 : 0);
            // Unlike a real Alipay order string, which carries the app id, method and a signature
            // that the Alipay SDK checks, this stub's string holds only the order id and fee and
            // is not signed.
            data.addProperty("orderString", "out_trade_no=" + order.get("orderId").getAsInt() + "&total_fee="
                    + order.get("totalFee").getAsInt());
            return data;
        });
        b.on("subscribe/wxOrderQuery", form -> orderQuery(b, form));
        b.on("subscribe/aliOrderQuery", form -> orderQuery(b, form));
    }

    // ---------------------------------------------------------------- courses

    private static JsonObject settings(Backend b, String name) throws Backend.Failure {
        JsonElement settings = b.state.get("course_settings");
        if (settings == null || !settings.getAsJsonObject().has(name)) {
            throw new Backend.Failure("A0404", "课程不存在");
        }
        return settings.getAsJsonObject().getAsJsonObject(name);
    }

    /** The motion as served: media URLs added. */
    static JsonObject servedMotion(Backend b, int motionId) throws Backend.Failure {
        JsonElement motion = b.table("motions").get(String.valueOf(motionId));
        if (motion == null) {
            throw new Backend.Failure("A0404", "动作不存在");
        }
        JsonObject copy = motion.getAsJsonObject().deepCopy();
        addMediaUrls(b, copy);
        return copy;
    }

    /** The course as served: its motions, media URLs and the list of files to download. */
    static JsonObject servedCourse(Backend b, int courseId) throws Backend.Failure {
        JsonElement stored = b.table("courses").get(String.valueOf(courseId));
        if (stored == null) {
            throw new Backend.Failure("A0404", "课程不存在");
        }
        JsonObject course = stored.getAsJsonObject().deepCopy();
        JsonArray motions = new JsonArray();
        if (course.has("motionIds")) {
            for (JsonElement id : course.getAsJsonArray("motionIds")) {
                motions.add(servedMotion(b, id.getAsInt()));
            }
        }
        course.remove("motionIds");
        course.add("motionList", motions);
        addMediaUrls(b, course);
        Set<String> keys = new LinkedHashSet<>();
        collectFiles(course, keys);
        JsonArray resources = new JsonArray();
        for (String key : keys) {
            resources.add(InfraEndpoints.objectUrl(b, BUCKET, key));
        }
        course.add("resourceUrlList", resources);
        return course;
    }

    /** The schedule fields of the user's course (plan day) the app passes along. */
    private static void applyUserCourse(JsonObject course, Map<String, String> form) {
        for (String key : new String[]{"userCourseId", "dateSeq", "scheduleId"}) {
            String value = form.get(key);
            if (value != null && value.matches("-?\\d+") && Integer.parseInt(value) != 0) {
                course.addProperty(key, Integer.parseInt(value));
            }
        }
    }

    /**
     * Videos get their object URL (url), images a plain URL the image loader can fetch; walks the
     * whole tree.
     */
    private static void addMediaUrls(Backend b, JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addMediaUrls(b, item);
            }
            return;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject() && value.getAsJsonObject().has("ossFileId")) {
                JsonObject media = value.getAsJsonObject();
                String key = media.get("ossFileId").getAsString();
                if ("image".equals(entry.getKey()) || entry.getKey().endsWith("Img")) {
                    media.addProperty("url", InfraEndpoints.directUrl(b, BUCKET, key));
                } else if (!media.has("audioType")) {
                    media.addProperty("url", InfraEndpoints.objectUrl(b, BUCKET, key));
                }
            }
            addMediaUrls(b, value);
        }
    }

    /** Keys of the files training plays from the download folder: videos and OSS audios (type 3). */
    private static void collectFiles(JsonElement element, Set<String> keys) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                collectFile(item, keys);
                collectFiles(item, keys);
            }
            return;
        }
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (!"image".equals(entry.getKey())) {
                collectFile(entry.getValue(), keys);
            }
            collectFiles(entry.getValue(), keys);
        }
    }

    private static void collectFile(JsonElement value, Set<String> keys) {
        if (value.isJsonObject() && value.getAsJsonObject().has("ossFileId")) {
            JsonObject media = value.getAsJsonObject();
            boolean audio = media.has("audioType");
            if (!audio || media.get("audioType").getAsInt() == 3) {
                keys.add(media.get("ossFileId").getAsString());
            }
        }
    }

    // ---------------------------------------------------------------- reports

    private static JsonArray parseArray(String json) {
        if (json == null || json.isEmpty()) {
            return new JsonArray();
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static JsonObject motionOf(JsonObject course, int motionId) {
        for (JsonElement m : course.getAsJsonArray("motionList")) {
            if (m.getAsJsonObject().get("motionId").getAsInt() == motionId) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Score of one motion, 0..100: a holding motion by the seconds held against its target, a
     * counting motion by the touches against its round count; a motion with neither scores by
     * finishing its countdown without triggering rules. Nothing matched = 0.
     */
    static double motionScore(JsonObject motion, JsonObject info) {
        double holding = motion == null ? 0 : number(motion, "holdingTime");
        double rounds = motion == null ? 0 : number(motion, "roundCount");
        if (holding > 0) {
            return Math.min(1.0, number(info, "realHoldingTime") / holding) * 100;
        }
        if (rounds > 0) {
            return Math.min(1.0, number(info, "counterFloaterTouch") / rounds) * 100;
        }
        double triggers = number(info, "poseRuleTriggerCount");
        boolean finished = !info.has("isFinished") || info.get("isFinished").getAsBoolean();
        return finished ? Math.max(0, 100 - triggers * 20) : 0;
    }

    private static JsonObject report(Backend b, JsonObject user, JsonObject course, Map<String, String> form,
                                     JsonArray infos) {
        JsonObject report = new JsonObject();
        JsonArray motionReports = new JsonArray();
        double scoreSum = 0;
        double kcal = 0;
        int touches = 0;
        for (JsonElement element : infos) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject info = element.getAsJsonObject().deepCopy();
            JsonObject motion = info.has("motionId") ? motionOf(course, info.get("motionId").getAsInt()) : null;
            if (motion != null && motion.has("showInCourse") && !motion.get("showInCourse").getAsBoolean()) {
                continue;
            }
            double score = Math.round(motionScore(motion, info));
            info.addProperty("motionScore", score);
            if (!info.has("motionName") && motion != null) {
                info.add("motionName", motion.get("motionName"));
            }
            scoreSum += score;
            kcal += number(info, "caloriesConsumed");
            touches += (int) number(info, "counterFloaterTouch");
            motionReports.add(info);
        }
        int courseReportId = REPORT_ID.incrementAndGet();
        report.addProperty("courseReportId", courseReportId);
        report.addProperty("userId", user.get("userId").getAsInt());
        report.addProperty("courseId", course.get("courseId").getAsInt());
        report.addProperty("courseName", course.get("courseName").getAsString());
        report.addProperty("courseStyle", course.get("courseStyle").getAsInt());
        if (course.has("image")) {
            report.add("courseImg", course.get("image"));
        }
        report.addProperty("courseScore", motionReports.size() == 0 ? 0 : Math.round(scoreSum / motionReports.size()));
        report.addProperty("caloriesConsumed", Math.round(kcal * 10) / 10.0);
        report.addProperty("courseCompleteTime", number(form.get("courseCompleteTime")));
        report.addProperty("counterFloaterTouch", touches);
        report.add("motionReportList", motionReports);
        report.addProperty("finished", Boolean.parseBoolean(form.getOrDefault("isFinished", "false")));
        report.addProperty("isExperienceCourse", Boolean.parseBoolean(form.getOrDefault("isExperience", "false")));
        report.addProperty("dateSeq", (int) number(form.get("dateSeq")));
        // a course of a schedule's list: its userCourseId (PlanEndpoints) names the schedule when the post does not
        report.addProperty("scheduleId", (int) (form.containsKey("scheduleId") ? number(form.get("scheduleId"))
                : number(form.get("userCourseId")) / 1000));
        report.addProperty("dayAmount", count(b, "courseReports", user) + 1);
        report.addProperty("ts", System.currentTimeMillis());
        report.addProperty("startDate", System.currentTimeMillis());
        report.addProperty("reportType", 0);
        report.add("user", InfraEndpoints.publicUser(user));
        return report;
    }

    private static JsonObject keep(Backend b, JsonObject report) {
        b.table("courseReports").add(report.get("courseReportId").getAsString(), report);
        return report;
    }

    private static int user(Backend b, Map<String, String> form) throws Backend.Failure {
        return InfraEndpoints.user(b, form).get("userId").getAsInt();
    }

    private static int count(Backend b, String table, JsonObject user) {
        return count(b, table, user.get("userId").getAsInt());
    }

    private static int count(Backend b, String table, int userId) {
        int n = 0;
        for (Map.Entry<String, JsonElement> entry : b.table(table).entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (row.has("userId") && row.get("userId").getAsInt() == userId) {
                n++;
            }
        }
        return n;
    }

    /**
     * Physical test: each tested motion scores great 100 / good 60 / miss 0 per groove; the total
     * is the mean over the motions. A motion that ended early counts its unjudged grooves as misses.
     */
    private static JsonObject physicalComplete(Backend b, JsonObject user, Map<String, String> form) throws Backend.Failure {
        JsonObject course = servedCourse(b, settings(b, "physical").get("courseId").getAsInt());
        JsonArray infos = parseArray(form.get("motionCompleteInfo"));
        JsonArray results = new JsonArray();
        double sum = 0;
        for (JsonElement element : infos) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject info = element.getAsJsonObject();
            JsonObject motion = info.has("motionId") ? motionOf(course, info.get("motionId").getAsInt()) : null;
            int grooves = motion != null && motion.has("grooveList") ? motion.getAsJsonArray("grooveList").size() : 0;
            int great = (int) number(info, "greatCount");
            int good = (int) number(info, "goodCount");
            int miss = Math.max(0, grooves - great - good);
            int score = grooves == 0 ? 0 : (int) Math.round((great * 100.0 + good * 60.0) / grooves);
            JsonObject result = new JsonObject();
            result.addProperty("motionId", info.has("motionId") ? info.get("motionId").getAsInt() : 0);
            result.add("motionName", info.has("motionName") ? info.get("motionName")
                    : motion == null ? JsonNull.INSTANCE : motion.get("motionName"));
            result.addProperty("greatCount", great);
            result.addProperty("goodCount", good);
            result.addProperty("missCount", miss);
            result.addProperty("score", score);
            results.add(result);
            sum += score;
        }
        int total = results.size() == 0 ? 0 : (int) Math.round(sum / results.size());
        JsonObject data = new JsonObject();
        data.addProperty("physicalReportId", REPORT_ID.incrementAndGet());
        data.addProperty("userId", user.get("userId").getAsInt());
        data.addProperty("totalScore", total);
        data.addProperty("grading", total >= 85 ? "优秀" : total >= 60 ? "良好" : total > 0 ? "待提高" : "未完成");
        data.addProperty("evaluation", total >= 60 ? "节奏感不错，继续保持训练" : "跟上节拍完成动作，多练几次会更好");
        JsonElement physicalInfo = null;
        try {
            String info = form.get("physicalInfo");
            physicalInfo = info == null || info.isEmpty() ? null : JsonParser.parseString(info);
        } catch (RuntimeException ignored) {
        }
        if (physicalInfo != null && physicalInfo.isJsonObject()) {
            data.add("physicalInfo", physicalInfo);
        }
        data.add("motionResultList", results);
        b.table("physicalReports").add(data.get("physicalReportId").getAsString(), data);
        return data;
    }

    // ---------------------------------------------------------------- pay

    private static JsonObject product(Backend b, String productId) {
        JsonElement products = b.state.get("products");
        if (products == null || productId == null || !products.isJsonObject()) {
            return null;
        }
        JsonElement product = products.getAsJsonObject().get(productId);
        return product != null && product.isJsonObject() ? product.getAsJsonObject() : null;
    }

    private static JsonObject order(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        JsonElement order = b.table("orders").get(form.getOrDefault("orderId", ""));
        if (order == null || order.getAsJsonObject().get("userId").getAsInt() != user.get("userId").getAsInt()) {
            throw new Backend.Failure("A0404", "订单不存在");
        }
        return order.getAsJsonObject();
    }

    /** Paid only when a test marked the order paid itself; otherwise the query fails as unpaid. */
    private static JsonObject orderQuery(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject order = order(b, form);
        if (!order.get("paid").getAsBoolean()) {
            throw new Backend.Failure(ORDER_UNPAID, "订单未支付");
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderId", order.get("orderId").getAsInt());
        data.addProperty("state", 1);
        return data;
    }

    /** For tests only: mark an order paid. */
    public static void markPaid(Backend b, int orderId) {
        JsonElement order = b.table("orders").get(String.valueOf(orderId));
        if (order != null) {
            order.getAsJsonObject().addProperty("paid", true);
        }
    }
}
