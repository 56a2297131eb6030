package com.rennorel.stub.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in backend's dance endpoints keep their state across calls: likes, menus, comments and
 * reports posted are what later reads show; locked dances stay locked and the dance card stays unpaid.
 */
public class DanceEndpointsTest {

    private Backend b;

    @Before
    public void setUp() {
        b = Backend.create();
        b.quiet = true;
    }

    @After
    public void tearDown() {
        InfraEndpoints.stop(b);
    }

    private JsonObject call(String path, String... kv) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("token", "tok-10001-demo");
        for (int i = 0; i < kv.length; i += 2) {
            form.put(kv[i], kv[i + 1]);
        }
        return b.answer(path, form);
    }

    private JsonObject data(String path, String... kv) {
        JsonObject answer = call(path, kv);
        assertEquals(answer.toString(), Backend.OK, answer.get("statusCode").getAsString());
        JsonElement data = answer.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    @Test
    public void detailLikeCollectAndLock() {
        JsonObject detail = data("course/dance/detail", "courseId", "2001");
        assertEquals(1, detail.getAsJsonObject("danceCourse").get("danceStatus").getAsInt());
        assertEquals(5, detail.getAsJsonObject("danceCourse").getAsJsonArray("danceGroove").size());
        assertTrue(detail.getAsJsonObject("portraitCourseVideo").get("url").getAsString().startsWith("http://"));
        int likes = detail.get("likeCount").getAsInt();
        data("course/dance/updateUserLike", "danceCourseId", "2001", "userLikeStatus", "1");
        data("course/dance/updateUserCollect", "danceCourseId", "2001", "userCollectStatus", "1");
        detail = data("course/dance/detail", "courseId", "2001");
        assertEquals(1, detail.get("likeStatus").getAsInt());
        assertEquals(1, detail.get("collectStatus").getAsInt());
        assertEquals(likes + 1, detail.get("likeCount").getAsInt());

        // a VIP dance is locked for a user without the privilege, and cannot be completed
        assertEquals(2, data("course/dance/detail", "courseId", "2002").getAsJsonObject("danceCourse").get("danceStatus").getAsInt());
        assertEquals("A0403", call("course/dance/complete", "courseId", "2002", "courseScore", "90").get("statusCode").getAsString());
        assertEquals(0, data("course/dance/detail", "courseId", "2005").getAsJsonObject("danceCourse").get("danceStatus").getAsInt());
        // the dance card order stays unpaid
        JsonObject order = data("subscribe/dance/buyPrivilegeCard", "productId", "901");
        assertEquals(0, order.get("status").getAsInt());
    }

    @Test
    public void menusCreateAddSortEditDelete() {
        JsonObject menu = data("danceMenu/create", "danceMenuName", "我的舞单", "label", "1,21", "hidden", "1");
        String id = menu.get("danceMenuId").getAsString();
        assertEquals(2, menu.getAsJsonArray("label").size());
        data("danceMenu/createDance", "danceMenuId", id, "courseId", "2001");
        data("danceMenu/createDance", "danceMenuId", id, "courseId", "2003");
        assertEquals("A0400", call("danceMenu/createDance", "danceMenuId", id, "courseId", "2003").get("statusCode").getAsString());
        data("danceMenu/sort", "danceMenuId", id, "courseIdList", "2003,2001");
        JsonArray list = data("danceMenu/detail", "danceMenuId", id).getAsJsonObject("danceMenu").getAsJsonArray("danceList");
        assertEquals(2003, list.get(0).getAsJsonObject().get("courseId").getAsInt());
        data("danceMenu/update", "danceMenuId", id, "danceMenuName", "改名舞单", "hidden", "0");
        data("danceMenu/deleteDance", "danceMenuId", id, "courseId", "2001");
        JsonObject detail = data("danceMenu/detail", "danceMenuId", id).getAsJsonObject("danceMenu");
        assertEquals("改名舞单", detail.get("danceMenuName").getAsString());
        assertEquals(1, detail.get("danceNumber").getAsInt());
        assertTrue(detail.get("mySelfBuilt").getAsBoolean());
        boolean listed = false;
        for (JsonElement e : data("danceMenu/list", "danceMenuType", "2").getAsJsonArray("danceMenuList")) {
            listed |= e.getAsJsonObject().get("danceMenuId").getAsString().equals(id);
        }
        assertTrue(listed);
        data("danceMenu/updateUserCollect", "danceMenuId", "3101", "userCollectStatus", "1");
        assertEquals(1, data("danceMenu/detail", "danceMenuId", "3101").getAsJsonObject("danceMenu").get("userCollectStatus").getAsInt());
        data("danceMenu/delete", "danceMenuId", id);
        assertEquals("A0404", call("danceMenu/detail", "danceMenuId", id).get("statusCode").getAsString());
    }

    @Test
    public void searchAndComments() {
        assertEquals(3, data("search/hotword").getAsJsonArray("hotwordList").size());
        assertEquals(1, data("search", "keyword", "街舞", "dataType", "1", "pageNumber", "1", "pageSize", "10")
                .getAsJsonArray("danceResultList").size());
        JsonObject none = data("search", "keyword", "芭蕾", "dataType", "2", "pageNumber", "1", "pageSize", "10");
        assertEquals(0, none.getAsJsonArray("danceMenuResultList").size());
        assertTrue(none.getAsJsonArray("danceMenuRecommendList").size() > 0);
        assertEquals("A0400", call("search", "keyword", " ", "dataType", "1").get("statusCode").getAsString());
        data("search/leaveMessage", "messageContent", "想跳芭蕾", "requestId", none.get("requestId").getAsString());
        assertEquals(1, b.table("danceLeaveMessages").size());

        JsonObject sent = data("comment/dance/send", "courseId", "2001", "commentContent", "好跳");
        assertEquals("A0400", call("comment/dance/send", "courseId", "2001", "commentContent", "").get("statusCode").getAsString());
        String id = sent.get("commentId").getAsString();
        data("comment/dance/send", "courseId", "2001", "commentContent", "回复", "parentCommentId", id);
        data("comment/like", "commentId", id, "likeStatus", "1");
        JsonObject newest = data("comment/dance/page", "courseId", "2001", "sortType", "2", "pageNumber", "1", "pageSize", "10")
                .getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals(id, newest.get("commentId").getAsString());
        assertEquals(1, newest.get("likeCount").getAsInt());
        assertEquals(1, newest.get("replyCount").getAsInt());
        assertEquals(1, data("comment/children", "commentId", id, "pageNumber", "1", "pageSize", "10")
                .getAsJsonObject("comment").getAsJsonArray("childCommentList").size());
        data("comment/delete", "commentId", id);
        for (JsonElement e : data("comment/dance/page", "courseId", "2001", "sortType", "1", "pageNumber", "1", "pageSize", "10").getAsJsonArray("comments")) {
            assertFalse(e.getAsJsonObject().get("commentId").getAsString().equals(id));
        }
    }

    @Test
    public void completeReportAndNext() {
        JsonObject report = data("course/dance/complete", "courseId", "2001", "courseScore", "95", "caloriesConsumed", "6.2",
                "courseCompleteTime", "12", "isFinished", "true", "danceMenuId", "3101",
                "danceCompleteInfo", "{\"dancerCount\":1,\"comboCount\":14,\"perfectCount\":4,\"goodCount\":1,\"missCount\":0,\"dancingQueen\":true}");
        JsonObject courseReport = report.getAsJsonObject("courseReport");
        assertEquals("S", courseReport.get("grading").getAsString());
        assertEquals(1, courseReport.get("currentRank").getAsInt());
        assertTrue(courseReport.get("recordBreaking").getAsBoolean());
        assertEquals(4, courseReport.getAsJsonObject("danceCompleteInfo").get("perfectCount").getAsInt());
        assertTrue(report.has("dancePrivilegeProduct"));
        JsonObject again = data("courseReport/dance", "courseReportId", courseReport.get("courseReportId").getAsString());
        assertEquals(95f, again.getAsJsonObject("courseReport").get("courseScore").getAsFloat(), 0.01);
        JsonObject next = data("course/dance/complete/next", "courseId", "2001", "danceMenuId", "3101", "nextCount", "3");
        assertEquals(1, next.get("currentDanceIndex").getAsInt());
        assertEquals(2003, next.getAsJsonArray("nextCourseList").get(0).getAsJsonObject().get("courseId").getAsInt());
        assertTrue(data("course/dance/complete/next", "courseId", "2001", "nextCount", "3").getAsJsonArray("recommendedDanceCourse").size() > 0);
    }
}
