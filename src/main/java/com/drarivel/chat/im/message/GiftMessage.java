/*
 * Plain bean with no logic. Gson fills its three fields from a gift message's JSON, so a missing
 * key leaves code at 0 and name or icon null.
 */
package com.drarivel.chat.im.message;

/**
 * Body of a GIFT/1001 chat message: the gift's code, name and icon URL (JSON via Gson).
 */
public class GiftMessage {

    private int code;
    private String name;
    private String icon;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
