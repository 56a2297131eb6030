/*
 * Stand-in for the backend's plan, coach and growth endpoints (not the real server): the slim-plan
 * questionnaire, customisation (count, coach list, packages), schedule enrolment (unpaid orders
 * for paid schedules, free schedules enrolled at once), the calendar and the day's courses of the
 * user's schedules, unlocking locked days, instalment (Huabei) offers, schedule detail, the
 * exclusive coach (get and bind), the launch pop-ups (only with -Dstub.launchPopup=<adContentType>) and the
 * experience course list. Runs of the host may start user 10001 on the free trial schedule (-Dstub.trialSchedule=true)
 * and set the slim-plan strategy (-Dstub.slimPlanStrategy=<n>).
 *
 * Data: data/plan.json (questionnaire, coaches, products, schedules with their course ids per day,
 * unlock offer, launch pop-ups, coach page cards). Courses come from data/courses.json through
 * CourseEndpoints. Per-user state lives in state member "planUsers" (enrolments, answers, bound
 * coach); orders go to the shared "orders" table, unpaid: only a test's CourseEndpoints.markPaid
 * makes one count, and then its schedule is enrolled (or its locked days unlocked) on the next read.
 * Dates are local midnights in ms; calendar keys are "yyyy-MM-dd"; a schedule day is dateSeq 1..n.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PlanEndpoints {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final AtomicInteger ORDER_ID = new AtomicInteger(90000);

    public static void register(Backend b) {
        // For runs of the host (set before the app starts): user 10001 on the free 7-day trial from today, and the
        // slim-plan experiment's strategy (3: no questionnaire, the coach tab).
        if (Boolean.getBoolean("stub.trialSchedule")) {
            enrollForTest(b, 10001, 200, System.currentTimeMillis());
        }
        if (System.getProperty("stub.slimPlanStrategy", "").matches("\\d")) {
            b.table("robust").getAsJsonObject("android_slim_plan").addProperty("strategy", Integer.getInteger("stub.slimPlanStrategy"));
        }
        b.on("schedule/getQuestionnaire", form -> {
            InfraEndpoints.user(b, form);
            return withImages(b, plan(b).get("questionnaire"));
        });
        b.on("schedule/customize/count", form -> {
            InfraEndpoints.user(b, form);
            return String.format(Locale.US, "已有%d人定制了专属减肥计划", customizeCount(b));
        });
        b.on("schedule/customize/coachList", form -> {
            InfraEndpoints.user(b, form);
            JsonObject data = new JsonObject();
            data.add("coachList", withImages(b, plan(b).get("coaches")));
            return data;
        });
        b.on("schedule/customize", form -> customize(b, form));
        b.on("schedule/enroll", form -> enroll(b, form));
        b.on("schedule/getHBInfo", form -> {
            InfraEndpoints.user(b, form);
            JsonObject schedule = schedule(b, Backend.intField(form, "scheduleId"));
            double price = schedule.get("price").getAsDouble(); // yuan
            JsonObject data = new JsonObject();
            JsonArray fq = new JsonArray();
            if (price > 0) {
                for (int n : new int[]{3, 6, 12}) {
                    fq.add(String.format(Locale.US, "%d期 每期¥%.2f", n, price / n));
                }
            }
            data.add("fqInfo", fq);
            data.addProperty("isFree", schedule.has("hbFree") && schedule.get("hbFree").getAsBoolean());
            return data;
        });
        b.on("schedule/detail", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            int scheduleId = Backend.intField(form, "scheduleId");
            JsonObject enrolment = enrolment(b, user, scheduleId);
            return servedSchedule(b, user, scheduleId, enrolment == null ? 0 : enrolment.get("startDate").getAsLong(), -1);
        });
        b.on("schedule/calendar", form -> calendar(b, InfraEndpoints.user(b, form)));
        b.on("schedule/day", form -> day(b, InfraEndpoints.user(b, form), parseLong(form.get("currentDate"))));
        b.on("schedule/unLock", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            JsonObject unlock = plan(b).getAsJsonObject("unlock");
            JsonObject data = new JsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement id : unlock.getAsJsonArray("scheduleIds")) {
                list.add(servedSchedule(b, user, id.getAsInt(), today(), -1));
            }
            data.add("scheduleList", list);
            data.add("courseContentImage", withImages(b, unlock.get("courseContentImage")));
            data.add("compareImage", withImages(b, unlock.get("compareImage")));
            return data;
        });
        b.on("user/getVipCoach", form -> vipCoach(b, InfraEndpoints.user(b, form)));
        b.on("user/bindCoachPlus", form -> {
            JsonObject user = InfraEndpoints.user(b, form);
            // the coach page's bind button names it coachId; a LinkedME link's parameters come as they are: coachPlusId
            String coachId = form.getOrDefault("coachId", form.get("coachPlusId"));
            JsonObject coach = coachId == null ? null : coach(b, Integer.parseInt(coachId));
            if (coach == null) {
                throw new Backend.Failure("A0400", "教练不存在");
            }
            planUser(b, user).addProperty("vipCoachId", coach.get("coachId").getAsInt());
            user.add("vipCoach", withImages(b, coach));
            JsonObject data = new JsonObject();
            data.addProperty("coachId", coach.get("coachId").getAsInt());
            return data;
        });
        b.on("launchPopup/list", form -> {
            InfraEndpoints.user(b, form);
            return launchPopups(b);
        });
        b.on("course/list", form -> {
            InfraEndpoints.user(b, form);
            JsonArray list = new JsonArray();
            if (Boolean.parseBoolean(form.getOrDefault("isExperience", "false"))) {
                for (JsonElement card : plan(b).getAsJsonArray("experienceCourses")) {
                    list.add(card(b, card.getAsJsonObject()));
                }
            } else {
                for (String id : b.table("courses").keySet()) {
                    list.add(CourseEndpoints.servedCourse(b, Integer.parseInt(id)));
                }
            }
            return list;
        });
    }

    // ---------------------------------------------------------------- customise and enrol

    private static JsonObject customize(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        JsonArray feedback;
        try {
            feedback = JsonParser.parseString(form.getOrDefault("feedbackList", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Backend.Failure("A0400", "bad field feedbackList");
        }
        Set<Integer> questionIds = new LinkedHashSet<>();
        for (JsonElement q : plan(b).getAsJsonObject("questionnaire").getAsJsonArray("questionList")) {
            questionIds.add(q.getAsJsonObject().get("questionId").getAsInt());
        }
        for (JsonElement answer : feedback) {
            if (!answer.isJsonObject() || !answer.getAsJsonObject().has("questionId")
                    || !questionIds.contains(answer.getAsJsonObject().get("questionId").getAsInt())) {
                throw new Backend.Failure("A0400", "问卷答案不完整");
            }
        }
        JsonObject planUser = planUser(b, user);
        if (!planUser.has("feedbackList")) {
            b.table("plan").addProperty("customized", b.table("plan").has("customized") ? b.table("plan").get("customized").getAsInt() + 1 : 1);
        }
        planUser.add("feedbackList", feedback);
        JsonObject plan = plan(b);
        JsonObject data = new JsonObject();
        for (String key : new String[]{"noCoachImageUrl", "hasCoachImageUrl", "optionalImageUrl"}) {
            data.addProperty(key, InfraEndpoints.directUrl(b, CourseEndpoints.BUCKET, plan.getAsJsonObject("customizeImages").get(key).getAsString()));
        }
        JsonObject coach = form.containsKey("coachId") ? coach(b, Backend.intField(form, "coachId")) : null;
        if (coach == null) {
            coach = plan.getAsJsonArray("coaches").get(0).getAsJsonObject();
        }
        data.add("coach", withImages(b, coach));
        data.add("hasCoachProductList", plan.getAsJsonObject("products").get("hasCoach").deepCopy());
        data.add("noCoachProductList", plan.getAsJsonObject("products").get("noCoach").deepCopy());
        return data;
    }

    /**
     * A free schedule is enrolled at once (state 1); a paid one gets an unpaid order (state 2).
     * unLockCourse=true buys the unlocking of the user's locked days instead of a new enrolment.
     */
    private static JsonObject enroll(Backend b, Map<String, String> form) throws Backend.Failure {
        JsonObject user = InfraEndpoints.user(b, form);
        int scheduleId = Backend.intField(form, "scheduleId");
        JsonObject schedule = schedule(b, scheduleId);
        boolean unlock = Boolean.parseBoolean(form.getOrDefault("unLockCourse", "false"));
        int price = (int) Math.round(schedule.get("price").getAsDouble() * 100); // fen, as products and orders count
        String productId = form.get("productId");
        if (productId != null) {
            JsonObject product = product(b, productId);
            if (product == null || product.get("scheduleId").getAsInt() != scheduleId) {
                throw new Backend.Failure("A0400", "套餐不存在");
            }
            price = product.get("price").getAsInt();
        }
        if (!unlock && enrolment(b, user, scheduleId) != null) {
            throw new Backend.Failure("B0409", "你已报名该计划");
        }
        long startDate = form.containsKey("startDate") && parseLong(form.get("startDate")) > 0
                ? dayStart(parseLong(form.get("startDate"))) : today();
        int orderId = nextOrderId(b);
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("userId", user.get("userId").getAsInt());
        order.addProperty("scheduleId", scheduleId);
        if (productId != null) {
            order.addProperty("productId", productId);
        }
        order.addProperty("unLockCourse", unlock);
        order.addProperty("startDate", startDate);
        order.addProperty("totalFee", price);
        order.addProperty("status", 0);
        order.addProperty("paid", price == 0);
        b.table("orders").add(String.valueOf(orderId), order);

        JsonObject data = new JsonObject();
        data.addProperty("orderId", String.valueOf(orderId));
        data.addProperty("totalFee", price);
        data.addProperty("needPhone", false);
        if (price == 0) {
            applyOrder(b, user, order);
            data.addProperty("state", 1);
            JsonObject popup = plan(b).getAsJsonObject("enrollPopup").deepCopy();
            popup.addProperty("dispatched", planUser(b, user).has("vipCoachId"));
            data.add("enrollPopup", popup);
        } else {
            data.addProperty("state", 2);
        }
        data.add("schedule", servedSchedule(b, user, scheduleId, startDate, -1));
        return data;
    }

    private static int nextOrderId(Backend b) {
        int id;
        do {
            id = ORDER_ID.incrementAndGet();
        } while (b.table("orders").has(String.valueOf(id)));
        return id;
    }

    /** A paid (or free) order takes effect: the schedule is enrolled, or the locked days unlocked. */
    private static void applyOrder(Backend b, JsonObject user, JsonObject order) {
        JsonObject planUser = planUser(b, user);
        order.addProperty("applied", true);
        JsonArray enrolments = planUser.getAsJsonArray("enrolments");
        if (order.get("unLockCourse").getAsBoolean()) {
            for (JsonElement e : enrolments) {
                e.getAsJsonObject().addProperty("unlocked", true);
            }
            return;
        }
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("scheduleId", order.get("scheduleId").getAsInt());
        enrolment.addProperty("startDate", order.get("startDate").getAsLong());
        enrolment.addProperty("unlocked", false);
        enrolments.add(enrolment);
        user.addProperty("hasSchedule", true);
        user.addProperty("latestOrderId", order.get("orderId").getAsInt());
    }

    /** For tests: the user is enrolled in a schedule from startDate, as a free enrolment would do. */
    public static void enrollForTest(Backend b, int userId, int scheduleId, long startDate) {
        JsonObject user = b.table("users").getAsJsonObject(String.valueOf(userId));
        JsonObject order = new JsonObject();
        order.addProperty("orderId", nextOrderId(b));
        order.addProperty("userId", userId);
        order.addProperty("scheduleId", scheduleId);
        order.addProperty("unLockCourse", false);
        order.addProperty("startDate", dayStart(startDate));
        order.addProperty("totalFee", 0);
        order.addProperty("paid", true);
        b.table("orders").add(order.get("orderId").getAsString(), order);
        applyOrder(b, user, order);
    }

    // ---------------------------------------------------------------- calendar and day

    private static JsonObject calendar(Backend b, JsonObject user) throws Backend.Failure {
        JsonArray enrolments = enrolments(b, user);
        JsonObject plan = plan(b);
        JsonObject data = new JsonObject();
        data.addProperty("hasSchedule", enrolments.size() > 0);
        boolean expired = enrolments.size() > 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (JsonElement e : enrolments) {
            JsonObject enrolment = e.getAsJsonObject();
            JsonObject schedule = schedule(b, enrolment.get("scheduleId").getAsInt());
            long start = enrolment.get("startDate").getAsLong();
            int days = schedule.get("dayAmount").getAsInt();
            if (today() < addDays(start, days)) {
                expired = false;
            }
            for (int seq = 1; seq <= days; seq++) {
                JsonArray courseIds = dayCourses(schedule, seq);
                if (courseIds.size() == 0) {
                    continue;
                }
                JsonObject day = new JsonObject();
                day.addProperty("state", finishedCount(b, user, schedule, seq, courseIds) == courseIds.size() ? 1 : 0);
                day.addProperty("payLock", locked(schedule, enrolment, seq));
                data.add(format.format(new Date(addDays(start, seq - 1))), day);
            }
        }
        data.addProperty("expired", expired);
        if (enrolments.size() > 0) {
            JsonObject lead = new JsonObject();
            lead.addProperty("leadContent", plan.get("leadContent").getAsString());
            data.add("lead", lead);
        } else {
            data.addProperty("noScheduleTip", plan.get("noScheduleTip").getAsString());
            data.add("noScheduleImage", withImages(b, plan.get("noScheduleImage")));
        }
        return data;
    }

    private static JsonObject day(Backend b, JsonObject user, long currentDate) throws Backend.Failure {
        long day = dayStart(currentDate);
        JsonObject plan = plan(b);
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        boolean payLock = false;
        int lockedDays = 0;
        int unlockedDays = 0;
        for (JsonElement e : enrolments(b, user)) {
            JsonObject enrolment = e.getAsJsonObject();
            int scheduleId = enrolment.get("scheduleId").getAsInt();
            JsonObject schedule = schedule(b, scheduleId);
            long start = enrolment.get("startDate").getAsLong();
            int days = schedule.get("dayAmount").getAsInt();
            for (int seq = 1; seq <= days; seq++) {
                if (locked(schedule, enrolment, seq)) {
                    lockedDays++;
                } else {
                    unlockedDays++;
                }
            }
            if (day < start || day >= addDays(start, days)) {
                continue;
            }
            int seq = (int) Math.round((day - start) / (double) DAY_MS) + 1;
            payLock |= locked(schedule, enrolment, seq);
            JsonObject item = new JsonObject();
            item.add("schedule", servedSchedule(b, user, scheduleId, start, seq));
            if (dayCourses(schedule, seq).size() == 0) {
                item.addProperty("tip", plan.get("restDayTip").getAsString());
                item.add("bkgImage", withImages(b, plan.get("noScheduleImage")));
            }
            list.add(item);
        }
        data.add("scheduleList", list);
        data.addProperty("payLock", payLock);
        data.addProperty("unLockDay", lockedDays);
        data.addProperty("unLockCurrentDay", unlockedDays);
        if (lockedDays > 0) {
            data.addProperty("unLockTip", String.format(Locale.US, "还有%d天的课程未解锁，解锁后可继续训练", lockedDays));
            data.addProperty("unLockPopup", plan.get("unLockPopup").getAsString());
        }
        if (list.size() == 0) {
            data.addProperty("noScheduleTip", plan.get("noScheduleTip").getAsString());
            data.add("noScheduleImage", withImages(b, plan.get("noScheduleImage")));
        }
        return data;
    }

    /**
     * The schedule as the app reads it: courses of day seq (seq -1: every course of the schedule
     * once), its progress from the user's reports, startDate and the image URL.
     */
    private static JsonObject servedSchedule(Backend b, JsonObject user, int scheduleId, long startDate, int seq) throws Backend.Failure {
        JsonObject schedule = schedule(b, scheduleId);
        JsonObject served = withImages(b, schedule).getAsJsonObject();
        served.remove("courseDays");
        served.remove("lockAfterDays");
        served.remove("hbFree");
        served.addProperty("startDate", startDate);
        JsonArray courses = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        int days = schedule.get("dayAmount").getAsInt();
        int courseCount = 0;
        for (int d = 1; d <= days; d++) {
            JsonArray ids = dayCourses(schedule, d);
            courseCount += ids.size();
            if (seq != -1 && d != seq) {
                continue;
            }
            for (int i = 0; i < ids.size(); i++) {
                int courseId = ids.get(i).getAsInt();
                if (seq == -1 && !seen.add(courseId)) {
                    continue;
                }
                JsonObject course = CourseEndpoints.servedCourse(b, courseId);
                course.remove("motionList");
                course.remove("resourceUrlList");
                course.addProperty("scheduleId", scheduleId);
                course.addProperty("dateSeq", d);
                course.addProperty("userCourseId", scheduleId * 1000 + d * 10 + i);
                course.addProperty("startDate", startDate);
                course.addProperty("scheduleStatus", report(b, user, scheduleId, d, courseId) != null ? 1 : 0);
                course.addProperty("isLocked", seq != -1 && locked(schedule, enrolment(b, user, scheduleId), d) ? 1 : 0);
                courses.add(course);
            }
        }
        served.add("course", courses);
        served.addProperty("courseCount", courseCount);
        int finished = 0;
        double kcal = 0;
        double seconds = 0;
        for (Map.Entry<String, JsonElement> entry : b.table("courseReports").entrySet()) {
            JsonObject report = entry.getValue().getAsJsonObject();
            if (report.get("userId").getAsInt() == user.get("userId").getAsInt() && report.has("scheduleId")
                    && report.get("scheduleId").getAsInt() == scheduleId) {
                finished++;
                kcal += report.has("caloriesConsumed") ? report.get("caloriesConsumed").getAsDouble() : 0;
                seconds += report.has("courseCompleteTime") ? report.get("courseCompleteTime").getAsDouble() : 0;
            }
        }
        served.addProperty("finishCourseCount", Math.min(finished, courseCount));
        served.addProperty("totalCaloriesConsumed", kcal);
        served.addProperty("totalTrainingTime", seconds);
        return served;
    }

    private static JsonArray dayCourses(JsonObject schedule, int seq) {
        JsonArray courseDays = schedule.getAsJsonArray("courseDays");
        return courseDays.get((seq - 1) % courseDays.size()).getAsJsonArray();
    }

    private static boolean locked(JsonObject schedule, JsonObject enrolment, int seq) {
        int after = schedule.has("lockAfterDays") ? schedule.get("lockAfterDays").getAsInt() : 0;
        return after > 0 && seq > after && (enrolment == null || !enrolment.get("unlocked").getAsBoolean());
    }

    private static int finishedCount(Backend b, JsonObject user, JsonObject schedule, int seq, JsonArray courseIds) {
        int n = 0;
        for (JsonElement id : courseIds) {
            if (report(b, user, schedule.get("scheduleId").getAsInt(), seq, id.getAsInt()) != null) {
                n++;
            }
        }
        return n;
    }

    private static JsonObject report(Backend b, JsonObject user, int scheduleId, int seq, int courseId) {
        for (Map.Entry<String, JsonElement> entry : b.table("courseReports").entrySet()) {
            JsonObject report = entry.getValue().getAsJsonObject();
            if (report.get("userId").getAsInt() == user.get("userId").getAsInt() && report.has("scheduleId")
                    && report.get("scheduleId").getAsInt() == scheduleId && report.get("dateSeq").getAsInt() == seq
                    && report.get("courseId").getAsInt() == courseId) {
                return report;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- coach

    private static JsonObject vipCoach(Backend b, JsonObject user) throws Backend.Failure {
        JsonObject planUser = planUser(b, user);
        JsonObject coachPlus = plan(b).getAsJsonObject("coachPlus");
        boolean bound = planUser.has("vipCoachId");
        JsonObject coach = coach(b, bound ? planUser.get("vipCoachId").getAsInt() : coachPlus.get("recommendCoachId").getAsInt());
        JsonObject data = new JsonObject();
        data.add("coach", withImages(b, coach));
        data.addProperty("bound", bound);
        data.addProperty("serviceTip", bound ? coachPlus.get("boundTip").getAsString() : coachPlus.get("unboundTip").getAsString());
        JsonArray cards = new JsonArray();
        for (JsonElement card : coachPlus.getAsJsonArray("courseList")) {
            JsonObject c = card.getAsJsonObject();
            if (c.has("extraScheduleId")) {
                JsonObject served = new JsonObject();
                served.addProperty("extraCardType", 1);
                served.addProperty("extraState", c.get("extraState").getAsInt());
                served.add("extraScheduleInfo", servedSchedule(b, user, c.get("extraScheduleId").getAsInt(), today(), -1));
                cards.add(served);
            } else if (c.has("questionnaireItem")) {
                JsonObject served = withImages(b, c).getAsJsonObject();
                served.addProperty("extraCardType", 2);
                served.getAsJsonObject("questionnaireItem").addProperty("questionnaireUrl",
                        b.baseUrl() + served.getAsJsonObject("questionnaireItem").get("questionnairePath").getAsString());
                cards.add(served);
            } else {
                cards.add(card(b, c));
            }
        }
        data.add("courseList", cards);
        return data;
    }

    private static JsonObject coach(Backend b, int coachId) {
        for (JsonElement c : plan(b).getAsJsonArray("coaches")) {
            if (c.getAsJsonObject().get("coachId").getAsInt() == coachId) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** A course card: the served course ({"courseId"}) or a card of its own (no courseId), plus its fields. */
    private static JsonObject card(Backend b, JsonObject card) throws Backend.Failure {
        JsonObject served = card.has("courseId") ? CourseEndpoints.servedCourse(b, card.get("courseId").getAsInt()) : new JsonObject();
        served.remove("motionList");
        served.remove("resourceUrlList");
        for (Map.Entry<String, JsonElement> entry : withImages(b, card).getAsJsonObject().entrySet()) {
            served.add(entry.getKey(), entry.getValue());
        }
        return served;
    }

    // ---------------------------------------------------------------- state

    /**
     * The launch pop-ups, offered only while the system property stub.launchPopup names their ad content type (3: the
     * campaign's H5 page, else its enrol page), so other runs start without one. The image URL is an object URL of
     * the storage, which the app downloads before it shows the pop-up.
     */
    private static JsonArray launchPopups(Backend b) {
        JsonArray list = new JsonArray();
        String type = System.getProperty("stub.launchPopup", "");
        for (JsonElement stored : type.matches("\\d+") ? plan(b).getAsJsonArray("launchPopups") : new JsonArray()) {
            JsonObject popup = stored.getAsJsonObject().deepCopy();
            popup.addProperty("adContentType", Integer.parseInt(type));
            popup.addProperty("h5Url", b.baseUrl() + popup.remove("h5Path").getAsString());
            JsonObject image = popup.getAsJsonObject("launchPopupImage");
            image.addProperty("url", InfraEndpoints.objectUrl(b, CourseEndpoints.BUCKET, image.get("ossFileId").getAsString()));
            list.add(popup);
        }
        return list;
    }

    private static JsonObject plan(Backend b) {
        return b.table("plan");
    }

    private static JsonObject schedule(Backend b, int scheduleId) throws Backend.Failure {
        JsonElement schedule = plan(b).getAsJsonObject("schedules").get(String.valueOf(scheduleId));
        if (schedule == null) {
            throw new Backend.Failure("A0404", "计划不存在");
        }
        return schedule.getAsJsonObject();
    }

    private static JsonObject product(Backend b, String productId) {
        JsonObject products = plan(b).getAsJsonObject("products");
        for (String list : new String[]{"hasCoach", "noCoach"}) {
            for (JsonElement p : products.getAsJsonArray(list)) {
                if (p.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                    return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int customizeCount(Backend b) {
        JsonObject plan = plan(b);
        return plan.get("customizeBase").getAsInt() + (plan.has("customized") ? plan.get("customized").getAsInt() : 0);
    }

    private static JsonObject planUser(Backend b, JsonObject user) {
        JsonObject users = b.table("planUsers");
        String id = user.get("userId").getAsString();
        if (!users.has(id)) {
            JsonObject planUser = new JsonObject();
            planUser.add("enrolments", new JsonArray());
            users.add(id, planUser);
        }
        return users.getAsJsonObject(id);
    }

    /** The user's enrolments, after applying orders a test has marked paid since the last read. */
    private static JsonArray enrolments(Backend b, JsonObject user) {
        for (Map.Entry<String, JsonElement> entry : b.table("orders").entrySet()) {
            JsonObject order = entry.getValue().getAsJsonObject();
            if (order.has("scheduleId") && order.get("userId").getAsInt() == user.get("userId").getAsInt()
                    && order.get("paid").getAsBoolean() && !order.has("applied")) {
                applyOrder(b, user, order);
            }
        }
        return planUser(b, user).getAsJsonArray("enrolments");
    }

    private static JsonObject enrolment(Backend b, JsonObject user, int scheduleId) {
        for (JsonElement e : enrolments(b, user)) {
            if (e.getAsJsonObject().get("scheduleId").getAsInt() == scheduleId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A deep copy where every object with an "ossFileId" gets a plain "url" (and kept size fields). */
    private static JsonElement withImages(Backend b, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return element;
        }
        JsonElement copy = element.deepCopy();
        addUrls(b, copy);
        return copy;
    }

    private static void addUrls(Backend b, JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addUrls(b, item);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("ossFileId") && !object.has("url")) {
                object.addProperty("url", InfraEndpoints.directUrl(b, CourseEndpoints.BUCKET, object.get("ossFileId").getAsString()));
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                addUrls(b, entry.getValue());
            }
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long dayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long today() {
        return dayStart(System.currentTimeMillis());
    }

    private static long addDays(long day, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }
}
