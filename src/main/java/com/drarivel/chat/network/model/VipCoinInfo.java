/*
 * Gson model of a VIP value and a coin count. The coin count has a setter and can be changed
 * locally; the VIP value has only a getter.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class VipCoinInfo {
    @SerializedName("vip")
    private long vip;

    @SerializedName("coin")
    private int coin;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public long getVip() {
        return vip;
    }
}
