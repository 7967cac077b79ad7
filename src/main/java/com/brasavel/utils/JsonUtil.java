package com.brasavel.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvelix.util.FileLogger;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON through Gson. The parse methods give null instead of throwing when the text does not fit.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T toBean(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            FileLogger.e("toBean " + type, e);
            return null;
        }
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        return toBean(json, (Type) clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * A JSON object text as a map, or null when the text is not a JSON object (plain chat text).
     */
    public static Map<String, Object> json2Object(String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return null;
        }
        return toBean(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
