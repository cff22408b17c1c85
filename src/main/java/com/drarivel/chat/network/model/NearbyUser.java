/*
 * Gson model for one nearby user; it is Serializable and can also appear as a list item.
 */
package com.drarivel.chat.network.model;

import com.drarivel.chat.ui.nearby.ListItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NearbyUser implements Serializable, ListItem {

    @SerializedName("userId")
    public String userId;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("userStatus")
    public String userStatus;

    @SerializedName("age")
    public String age;

    /**
     * The distance is an int while age is a string, matching the JSON types.
     */
    @SerializedName("distance")
    public int distance;

    /**
     * Always 0, so every NearbyUser shares one view type among ListItem entries.
     */
    @Override
    public int getItemType() {
        return 0;
    }
}
