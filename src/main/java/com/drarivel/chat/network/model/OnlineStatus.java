/*
 * Gson model holding one integer online status from the "status" key.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class OnlineStatus {

    @SerializedName("status")
    public int status;
}
