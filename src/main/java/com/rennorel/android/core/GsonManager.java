/*
 * Wraps Gson for one-call JSON conversion and null-tolerant field reads from a JsonObject. The
 * parse methods turn malformed JSON into a null result instead of an exception, so callers must
 * check for null. The getAs helpers let callers read optional keys without checking for presence
 * or JSON null first.
 */
package com.rennorel.android.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class GsonManager {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        try {
            // A new Gson is built on every call, so no configuration is shared between calls. A
            // JsonSyntaxException yields null, so a null result can mean either malformed input or
            // a JSON null value.
            return new Gson().fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Takes a Type rather than a Class so that generic targets such as a list of objects keep
     * their element type.
     */
    public static <T> T fromJsonArray(String json, Type type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * 可以处理null json, 处理key不存在的情况
     */
    public static String getAsString(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        } else if (!jsonObject.has(key) || jsonObject.get(key).isJsonNull() || jsonObject.get(key).getAsString() == null) {
            return null;
        } else {
            return jsonObject.get(key).getAsString();
        }
    }

    /**
     * A missing key, a JSON null and a null object all give false, the same as an explicit false.
     */
    public static boolean getAsBoolean(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return false;
        } else if (jsonObject.has(key) && !jsonObject.get(key).isJsonNull()) {
            return jsonObject.get(key).getAsBoolean();
        } else {
            return false;
        }
    }

    public static JsonObject getAsJsonObject(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        } else if (!jsonObject.has(key) || !jsonObject.get(key).isJsonObject()) {
            return null;
        } else {
            return jsonObject.get(key).getAsJsonObject();
        }
    }

    public static <T> T fromJson(JsonElement jsonElement, Class<T> classOfT) {
        try {
            return new Gson().fromJson(jsonElement, classOfT);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
