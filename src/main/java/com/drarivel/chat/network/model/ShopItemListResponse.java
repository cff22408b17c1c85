/*
 * Reply listing shop items in "result". Each ShopItem mixes server fields with transient UI state
 * (quantity, selected, purchasing) that Gson neither reads nor writes.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopItemListResponse extends BaseResponse {
    @SerializedName("result")
    public ArrayList<ShopItem> result;

    public static class ShopItem implements Cloneable {
        @SerializedName("name")
        public String name;
        @SerializedName("icon")
        public String icon;
        @SerializedName("code")
        public int code;
        @SerializedName("price")
        public int price;
        public transient int quantity;
        public transient boolean selected;
        public transient boolean purchasing;

        /**
         * Makes a shallow copy through Object.clone, and the transient UI state is copied too.
         * Because ShopItem implements Cloneable, the exception path that returns null is not
         * taken.
         */
        @Override
        public ShopItem clone() {
            ShopItem item = null;
            try {
                item = (ShopItem) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return item;
        }
    }
}
