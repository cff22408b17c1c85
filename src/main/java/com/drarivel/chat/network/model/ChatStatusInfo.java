/*
 * Gson model holding one integer chat status from the "status" key.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class ChatStatusInfo {
    @SerializedName("status")
    public int status;

}
