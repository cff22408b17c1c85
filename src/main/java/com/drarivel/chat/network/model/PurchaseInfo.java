/*
 * Gson model pairing a purchase token with the id of the product bought.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class PurchaseInfo {
    @SerializedName("purchaseToken")
    public String purchaseToken;
    @SerializedName("productId")
    public String productId;
}
