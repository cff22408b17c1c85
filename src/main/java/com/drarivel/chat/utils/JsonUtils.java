/*
 * Converts objects to JSON text and back with Gson, creating a new Gson instance on every call, so
 * no converter state is shared.
 */
package com.drarivel.chat.utils;

import com.google.gson.Gson;

public class JsonUtils {
    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
