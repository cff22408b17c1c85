/*
 * Describes the payment channel. loadFromCache rebuilds it from JSON stored in PrefStore under
 * "k_currency_info", and each is* check compares payKind with one fixed kind string.
 */
package com.drarivel.chat.network.model;

import android.text.TextUtils;

import com.drarivel.chat.prefs.PrefStore;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PayChannel {

    @SerializedName("icon")
    public String icon = "";

    @SerializedName("payKind")
    public String payKind = "";


    /**
     * Falls back to an empty PayChannel (icon and payKind both "") when nothing is stored or the
     * JSON fails to parse; every is* check then returns false.
     */
    public static PayChannel loadFromCache() {
        String json = PrefStore.getString("k_currency_info", "");
        if (TextUtils.isEmpty(json)) {
            return new PayChannel();
        } else {
            try {
                Gson gson = new Gson();
                return gson.fromJson(json, PayChannel.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new PayChannel();
            }
        }
    }

    public boolean isMyCard() {
        // Calling equals on the constant keeps these checks from throwing if the JSON set payKind
        // to null.
        return "PAY_MYCARD".equals(payKind);
    }

    public boolean isCoda() {
        return "PAY_CODA".equals(payKind);
    }

    public boolean isMiddleEast() {
        return "PAY_MIDDLE_EAST".equals(payKind);
    }

    public boolean isPayssion() {
        return "PAY_PAYSSION".equals(payKind);
    }
}
