/*
 * Wraps one shared Gson. toJson serializes any object, and fromJson returns null instead of
 * throwing on malformed text.
 */
package com.quavatro.ingkee.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson 序列化工具
 */
public final class Jsons {
    private static final Gson GSON = new Gson();

    private Jsons() {
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * 解析失败返回 null
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
