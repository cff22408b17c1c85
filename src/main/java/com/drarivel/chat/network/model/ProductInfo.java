/*
 * Gson model of a purchasable product that also serves as a wallet list item. Server fields give
 * the coin amount, the bonus, the price text and the currency. formatPrice can later fill a
 * private localized price, which getDisplayPrice prefers over the server currency and price.
 * displayOriginalPrice has no JSON key and is set by callers; getOriginalPriceText prefers it in
 * the same way.
 */
package com.drarivel.chat.network.model;

import android.text.TextUtils;

import com.drarivel.chat.ui.my.WalletFragment;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Currency;

public class ProductInfo implements Serializable, WalletFragment.ListItem {
    @SerializedName("productId")
    public String productId;

    @SerializedName("coin")
    public int coin;

    @SerializedName("give")
    public int give;

    @SerializedName("discount")
    public int discount;

    @SerializedName("price")
    public String price = "";

    /**
     * Defaults to "INR" when the JSON omits currency, and that default then appears in both price
     * fallbacks.
     */
    @SerializedName("currency")
    public String currency = "INR";

    @SerializedName("title")
    public String title = "";

    @SerializedName("showPrice")
    public String showPrice = "";

    @SerializedName("originalPrice")
    public String originalPrice = "";

    public String displayOriginalPrice = "";

    @Override
    public int getItemType() {
        // 1001 is the view type for products among WalletFragment.ListItem entries.
        return 1001;
    }

    /**
     * Public micros amount; formatPrice takes its amount as a parameter and does not read this
     * field.
     */
    public long amountMicros;

    private String localizedPrice = "";

    /**
     * Writes localizedPrice only when the code is non-empty and its currency has a non-empty
     * symbol; otherwise the earlier value stays. An unknown ISO code makes Currency.getInstance
     * throw IllegalArgumentException, which is not caught here.
     */
    public void formatPrice(String currencyCode, long amountMicros) {
        if (!TextUtils.isEmpty(currencyCode)) {
            Currency c = Currency.getInstance(currencyCode);
            if (c != null) {
                String symbol = c.getSymbol();
                if (!TextUtils.isEmpty(symbol)) {
                    // The pattern "##.##" prints at most two decimals and drops trailing zeros, so
                    // 12.5 prints as "12.5" and 3.0 as "3".
                    DecimalFormat format = new DecimalFormat("##.##");
                    double v = 2.0 * amountMicros / 1000000d;
                    String s = format.format(v);
                    localizedPrice = symbol + s;
                }
            }
        }
    }

    public String getDisplayPrice() {
        // With no localized price, currency "INR" and price "99" give "INR 99".
        return TextUtils.isEmpty(localizedPrice) ? (currency + " " + price) : localizedPrice;
    }

    public String getOriginalPriceText() {
        // Unlike getDisplayPrice, this fallback has no space: "INR" and "199" give "INR199".
        return TextUtils.isEmpty(displayOriginalPrice) ? (currency + originalPrice) : displayOriginalPrice;
    }

    public String getShowPrice(){
        return showPrice;
    }

    @SerializedName("hot")
    public int hot;

    @SerializedName("icon")
    public String icon = "";


    @SerializedName("type")
    public String type;

    @SerializedName("sort")
    public int sort;

    /**
     * True when type is "VIP_SUB"; a null type gives false.
     */
    public boolean isVipSub() {
        return "VIP_SUB".equals(type) || "VIP_SUB".equals(type);
    }
}
