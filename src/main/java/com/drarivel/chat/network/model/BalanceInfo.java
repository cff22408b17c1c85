/*
 * Gson model of a coin balance plus an exchange flag read from the "isExchange" key.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class BalanceInfo {

    @SerializedName("balance")
    public long balance;

    @SerializedName("isExchange")
    public int exchangeFlag;

    /**
     * Only the value 1 counts; 0, 2 or a missing key (which leaves 0) all give false.
     */
    public boolean isExchangeable() {
        return exchangeFlag == 1;
    }
}
