/*
 * Message content registered under TAG_VALUE with flag NONE. It has the same JSON and parcel
 * format as ImCustomMessage and differs only in tag value and flag. Every override delegates to
 * BaseCustomMessage.
 */
package com.drarivel.chat.im.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

@MessageTag(value = CustomMessage.TAG_VALUE, flag = MessageTag.NONE)
public class CustomMessage extends BaseCustomMessage {
    public static final String TAG = "CustomMessage";
    public static final String TAG_VALUE = "newmeet:custom";

    /**
     * Shadows the parent CREATOR so that unparcelling yields a CustomMessage rather than its base
     * type.
     */
    public static final Parcelable.Creator<CustomMessage> CREATOR = new Parcelable.Creator<CustomMessage>() {
        @Override
        public CustomMessage createFromParcel(Parcel in) {
            return new CustomMessage(in);
        }

        @Override
        public CustomMessage[] newArray(int size) {
            return new CustomMessage[size];
        }
    };

    /**
     * Private, so parcels reach it only through CREATOR.
     */
    private CustomMessage(Parcel in) {
        super(in);
    }

    public CustomMessage(String domain, String subType, String body) {
        super(domain, subType, body);
    }

    public CustomMessage(byte[] data) {
        super(data);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public byte[] encode() {
        return super.encode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
