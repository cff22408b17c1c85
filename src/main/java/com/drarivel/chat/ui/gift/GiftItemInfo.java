/*
 * Holds one gift entry: sender id and nickname, free-form extra text, and a product code, name,
 * icon address and recent count; Gson fills the last four from the JSON keys code, name, icon and
 * recent_gift_count.
 */
package com.drarivel.chat.ui.gift;

import com.google.gson.annotations.SerializedName;

public class GiftItemInfo {

    public long fromUid;
    public String nickName;
    public String extraInfo;
    @SerializedName("code")
    public int productionCode;
    @SerializedName("name")
    public String productionName;
    @SerializedName("icon")
    public String giftUrl;

    @SerializedName("recent_gift_count")
    public int recentGiftCount;

    public GiftItemInfo(){}

    /**
     * Sets every field directly: fromuid, fromnick and count become fromUid, nickName and
     * recentGiftCount, and the other arguments keep their names.
     */
    public static GiftItemInfo create(int productionCode, String productionName, String giftUrl, long fromuid, String extraInfo, String fromnick, int count) {
        GiftItemInfo instance = new GiftItemInfo();
        instance.fromUid = fromuid;
        instance.extraInfo = extraInfo;
        instance.nickName = fromnick;
        instance.productionCode = productionCode;
        instance.productionName = productionName;
        instance.giftUrl = giftUrl;
        instance.recentGiftCount = count;
        return instance;
    }

    @Override
    public String toString() {

        return "fromUid: " + fromUid + "\nnickName: " + nickName + "\ngiftUrl: " + giftUrl + "\nproductionCode: " +
                productionCode + "\nproductionName: " + productionName + "\nrecentGiftCount: " + recentGiftCount + "\n";
    }
}
