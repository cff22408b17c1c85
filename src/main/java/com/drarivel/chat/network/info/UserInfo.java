/*
 * Holds one user's account record as Gson maps it from the JSON keys named in each
 * @SerializedName, and as UserSession writes it back to preferences as JSON. Only some fields have
 * getters or setters. UserSession uses the auth key and RongCloud token setters to carry tokens
 * across saves, and it writes sex directly.
 */
package com.drarivel.chat.network.info;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 用户信息 JavaBean
 */
public class UserInfo {

    @SerializedName("userId")
    private String userId;
    @SerializedName("nickName")
    private String nickName;
    @SerializedName("password")
    private String password;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("lang")
    private String lang;
    @SerializedName("country")
    private String country;

    @SerializedName("vip")
    private boolean vip;
    @SerializedName("authKey")
    private String authKey;
    @SerializedName("status")
    private String status;
    @SerializedName("google")
    private String google;
    /**
     * The JSON key "fb" is bound to the facebook field through the annotation, so renaming the
     * field keeps the binding intact.
     */
    @SerializedName("fb")
    private String facebook;
    @SerializedName("userType")
    private String userType;

    /**
     * Has a getter and a setter so UserSession can copy the token between user objects, but it is
     * left out of toString.
     */
    @SerializedName("rongCloudTk")
    private String rongCloudTk;


    /**
     * Public because UserSession.saveUser overwrites it from isBabyOrFake, so a value received
     * from the server does not survive a save.
     */
    @SerializedName("sex")
    public int sex;

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setRongCloudTk(String rongCloudTk) {
        this.rongCloudTk = rongCloudTk;
    }

    public String getCountry() {
        return country;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getGoogle() {
        return google;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public String getRongCloudTk() {
        return rongCloudTk;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * TextUtils.equals tolerates null, so a missing userType simply yields false.
     */
    public boolean isBabyOrFake() {
        return TextUtils.equals(userType, "BABY") || TextUtils.equals(userType, "FAKE");
    }


    @Override
    public String toString() {
        // The label reads ResultBean, and sex and rongCloudTk are not printed.
        return "ResultBean{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", password='" + password + '\'' +
                ", avatar='" + avatar + '\'' +
                ", lang='" + lang + '\'' +
                ", country='" + country + '\'' +
                ", vip=" + vip +
                ", authKey='" + authKey + '\'' +
                ", status='" + status + '\'' +
                ", google='" + google + '\'' +
                ", facebook='" + facebook + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }
}
