package com.drarivel.chat.utils;

import com.google.gson.Gson;

public class JsonUtils {
    public static String toJson(Object value) {
        // A new Gson is built on every call, so no configuration is shared between calls.
        Gson gson = new Gson();
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }
}
