/*
 * Fetches the cloud config asynchronously and, when a successful non-empty result arrives, parses
 * that one JSON string once per config class, replacing each holder's instance.
 */
package com.drarivel.chat.config;

import android.text.TextUtils;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads ch/config/cloudConfig. Its result is one flat JSON object; each config class takes the
 * keys named like its fields. A failed load keeps the values held.
 */
public class ConfigLoader {

    /**
     * Returns at once; the callback runs later, so readers see the previous values until then.
     */
    public static void load() {
        RetrofitClient.createService(UserApi.class).getCloudConfig().enqueue(new Callback<GenericResponse<String>>() {
            @Override
            public void onResponse(Call<GenericResponse<String>> call, Response<GenericResponse<String>> response) {
                GenericResponse<String> body = response.body();
                // A missing body, a failed status or an empty result is treated like onFailure.
                if (body != null && body.isSuccess() && !TextUtils.isEmpty(body.result)) {
                    apply(body.result);
                }
            }

            @Override
            public void onFailure(Call<GenericResponse<String>> call, Throwable t) {
            }
        });
    }

    /**
     * Each class takes from the shared object only the keys that match its own fields, and Gson
     * ignores the rest. For example, {"showMoney":true,"chance":70} sets DisplayConfig.showMoney
     * and SeduceConfig.chance and leaves every other field at its initializer value.
     */
    private static void apply(String json) {
        Gson gson = new Gson();
        AppConfig.instance = gson.fromJson(json, AppConfig.class);
        DisplayConfig.instance = gson.fromJson(json, DisplayConfig.class);
        CallBlockManager.instance = gson.fromJson(json, CallBlockManager.class);
        ConfigHolder.instance = gson.fromJson(json, ConfigHolder.class);
        // SeduceConfig sits in an AtomicReference, so it is replaced with set(); the other holders
        // are plain static fields that get reassigned.
        SeduceConfig.instance.set(gson.fromJson(json, SeduceConfig.class));
    }
}
