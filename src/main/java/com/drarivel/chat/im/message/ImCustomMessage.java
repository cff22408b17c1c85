/*
 * Message content registered as "newmeet:im" with flag ISCOUNTED. It uses BaseCustomMessage's JSON
 * and parcel format unchanged.
 */
package com.drarivel.chat.im.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.MessageTag;

@MessageTag(value = "newmeet:im", flag = MessageTag.ISCOUNTED)
public class ImCustomMessage extends BaseCustomMessage {

    /**
     * Own CREATOR so that a parcel of this class recreates an ImCustomMessage, not the base class.
     */
    public static final Parcelable.Creator<ImCustomMessage> CREATOR = new Parcelable.Creator<ImCustomMessage>() {
        @Override
        public ImCustomMessage createFromParcel(Parcel in) {
            return new ImCustomMessage(in);
        }

        @Override
        public ImCustomMessage[] newArray(int size) {
            return new ImCustomMessage[size];
        }
    };

    private ImCustomMessage(Parcel in) {
        super(in);
    }

    public ImCustomMessage(String domain, String subType, String body) {
        super(domain, subType, body);
    }

    public ImCustomMessage(byte[] data) {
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
