/*
 * Gson model of a created payment order: a merchant transaction number, a trade number and a URL.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class PaymentOrder {

    @SerializedName("merTransNo")
    public String merTransNo;

    @SerializedName("tradeNo")
    public String tradeNo;

    @SerializedName("url")
    public String url;
}
