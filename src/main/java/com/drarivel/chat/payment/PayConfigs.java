/*
 * Fetches the pay channel for the user's stored currency and keeps the answer as JSON in
 * PrefStore. Every later question is answered from that cache alone, and each getter re-reads it,
 * so a refresh that has landed changes what the next call returns. Nothing waits for the network.
 * handlerFor is the one place that maps a channel kind to a PayHandler, and it builds a new
 * handler on every call.
 */
package com.drarivel.chat.payment;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.PayChannel;
import com.drarivel.chat.prefs.PrefStore;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The third-party pay channel the server offers for the stored currency (GET ch/pay/config),
 * cached as JSON under k_currency_info, where PayChannel.loadFromCache reads it. An empty cache or
 * a payKind no PayHandler serves means Google Play only.
 */
public final class PayConfigs {

    public static final PayConfigs INSTANCE = new PayConfigs();

    private static final String KEY_CURRENCY_INFO = "k_currency_info";

    private PayConfigs() {
    }

    /** Reloads the channel. A failed request keeps the cached one; an empty answer clears it. */
    public void refresh() {
        // The call is asynchronous: refresh returns at once, and the cache keeps its old value
        // until the answer arrives.
        RetrofitClient.createService(UserApi.class).getPayConfig(PrefStore.getCurrency())
                .enqueue(new Callback<GenericResponse<PayChannel>>() {
                    @Override
                    public void onResponse(Call<GenericResponse<PayChannel>> call,
                            Response<GenericResponse<PayChannel>> response) {
                        GenericResponse<PayChannel> body = response.body();
                        // A missing body or an unsuccessful answer leaves the cache as it was,
                        // just as a network failure does.
                        if (body == null || !body.isSuccess()) {
                            return;
                        }
                        if (body.result == null) {
                            clear();
                        } else {
                            // The whole PayChannel is stored as Gson JSON, the form
                            // PayChannel.loadFromCache reads back.
                            PrefStore.putString(KEY_CURRENCY_INFO, new Gson().toJson(body.result));
                        }
                    }

                    @Override
                    public void onFailure(Call<GenericResponse<PayChannel>> call, Throwable t) {
                    }
                });
    }

    public void clear() {
        // An empty string, not a removed key, marks the cache as cleared.
        PrefStore.putString(KEY_CURRENCY_INFO, "");
    }

    /** The handler of the cached channel, or null when there is none. */
    public PayHandler getPayHandler() {
        // Re-reads the cache on every call, so a refresh landing between two calls can change the
        // answer.
        return handlerFor(PayChannel.loadFromCache().payKind);
    }

    public boolean isThirdPartyPayEnabled() {
        return getPayHandler() != null;
    }

    public String getPayIconUrl() {
        return PayChannel.loadFromCache().icon;
    }

    /** The handler for a PayChannel.payKind (also the pay pages' pay_type), or null. */
    public PayHandler handlerFor(String payType) {
        // Calling equals on the constants means a null payType just gives false. Every other value
        // maps to no handler.
        if (PayHandler.PAY_MYCARD.equals(payType) || PayHandler.PAY_CODA.equals(payType)
                || PayHandler.PAY_MIDDLE_EAST.equals(payType) || PayHandler.PAY_PAYSSION.equals(payType)) {
            return new PayHandler(payType);
        }
        return null;
    }
}
