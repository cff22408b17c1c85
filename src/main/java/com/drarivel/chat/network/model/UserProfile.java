/*
 * Gson model of a full user profile: numeric id, age and sex, text fields, an introduction map
 * from string keys to string values, and a list of received gifts, each with a URL and a count.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class UserProfile {
    @SerializedName("userId")
    public long userId;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("age")
    public int age;

    @SerializedName("sex")
    public int sex;

    @SerializedName("country")
    public String country;

    @SerializedName("videoIntroduction")
    public String videoIntroduction;

    @SerializedName("introduction")
    public Map<String, String> introduction;

    @SerializedName("gifts")
    public List<GiftInfo> gifts;

    @SerializedName("avatar")
    public String avatar;

    /**
     * This is a non-static inner class, so its constructor needs an enclosing UserProfile
     * instance.
     */
    public class GiftInfo {
        @SerializedName("giftUrl")
        public String giftUrl;

        @SerializedName("giftCount")
        public int giftCount;

    }
}
