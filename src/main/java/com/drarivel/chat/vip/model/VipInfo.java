/*
 * VIP flags mapped from the JSON keys "double" and "paid"; loadedFromCache marks values restored
 * from preferences.
 */
package com.drarivel.chat.vip.model;

import com.google.gson.annotations.SerializedName;

public class VipInfo {
    @SerializedName("double")
    public boolean isDouble = false;

    @SerializedName("paid")
    public boolean isPaid = false;

    public boolean loadedFromCache = false;

}
