/*
 * Stand-in for the backend's accompany (follow-along video) courses (not the real server). The
 * accompany courses and their motions, seeded from data/accompany.json ({courses, motions}, in
 * the form of data/courses.json and data/motions.json), join the course tables that
 * CourseEndpoints serves: course/detail answers them (motionList with each motion's video time
 * window motionStartTime / exerciseStartTime / motionFinishTime, and the courseVideo object URL in
 * bucket rennorel-course, objects under data/oss/rennorel-course/course/accompany), the app
 * presigns the video through oss/presignedUrl and downloads it from the OSS stand-in
 * (InfraEndpoints), and course/accompany/complete turns the posted motionCompleteInfo into the
 * report.
 */
package com.rennorel.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class AccompanyEndpoints {

    public static void register(Backend b) {
        JsonElement seeded = b.state.get("accompany");
        if (seeded == null || !seeded.isJsonObject()) {
            return;
        }
        JsonObject data = seeded.getAsJsonObject();
        join(data, "courses", b.table("courses"));
        join(data, "motions", b.table("motions"));
    }

    private static void join(JsonObject data, String name, JsonObject table) {
        if (!data.has(name)) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject(name).entrySet()) {
            if (table.has(entry.getKey())) {
                throw new IllegalStateException("accompany.json: " + name + " id " + entry.getKey() + " is taken");
            }
            table.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }
}
