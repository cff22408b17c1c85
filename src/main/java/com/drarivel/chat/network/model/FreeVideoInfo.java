/*
 * Gson model of a free video entry: chat and user ids, profile fields, a video URL and an
 * interval. Every field is a string, age and interval included.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class FreeVideoInfo {
    @SerializedName("chatId")
    public String chatId;

    @SerializedName("userId")
    public String userId;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("sex")
    public String sex;

    @SerializedName("age")
    public String age;

    @SerializedName("videoUrl")
    public String videoUrl;

    @SerializedName("country")
    public String country;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("interval")
    public String interval;

    /**
     * Prints the fields in declaration order, each value in single quotes; a null field shows as
     * 'null'. For example, chatId 42 with no nickname gives chatId='42', ..., nickName='null',
     * ....
     */
    @Override
    public String toString() {
        return "FreeVideoInfo{" +
                "chatId='" + chatId + '\'' +
                ", userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", sex='" + sex + '\'' +
                ", age='" + age + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", country='" + country + '\'' +
                ", avatar='" + avatar + '\'' +
                ", interval='" + interval + '\'' +
                '}';
    }
}
