/*
 * Status part of every reply: a numeric code and its text. The detail field has no SerializedName,
 * so Gson maps it from the key "detail" by field name.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class ResponseMessage {
    @SerializedName("code")
    public int code;
    @SerializedName("messageInfo")
    public String messageInfo;
    public String detail;
}
