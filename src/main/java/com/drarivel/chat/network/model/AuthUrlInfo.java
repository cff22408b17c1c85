/*
 * Gson model pairing an authorization code with a URL, each mapped from its same-named JSON key.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * 授权用的构造类
 */
public class AuthUrlInfo {
    @SerializedName("authCode")
    public String authCode;
    @SerializedName("url")
    public String url;
}
