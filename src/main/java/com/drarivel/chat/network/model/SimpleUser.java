/*
 * Gson model of a short user record. nickName and avatar read the JSON keys "nikeName" and
 * "avator"; sortIndex has no JSON key, is local only and starts at 0.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class SimpleUser {
    @SerializedName("userId")
    public long userId;

    @SerializedName("nikeName")
    public String nickName;

    @SerializedName("country")
    public String country;

    @SerializedName("avator")
    public String avatar = "";

    @SerializedName("age")
    public int age;

    public int sortIndex = 0;


}
