/*
 * Serializable Gson model of a user summary: id, name, age, country, status and avatar. Every
 * field is held as a string, unlike UserProfile, which uses numeric id and age.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserBrief implements Serializable {
    @SerializedName("userId")
    public String userId;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("age")
    public String age;

    @SerializedName("country")
    public String country;

    @SerializedName("status")
    public String status;

    @SerializedName("avatar")
    public String avatar;
}
