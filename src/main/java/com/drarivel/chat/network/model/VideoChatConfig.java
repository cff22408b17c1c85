/*
 * Gson model holding the video chat price, read from the upper-case key "VIDEO_CHAT_PRICE".
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class VideoChatConfig {

    @SerializedName("VIDEO_CHAT_PRICE")
    public int videoChatPrice;

}
