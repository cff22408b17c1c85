/*
 * Carries one video-chat peer's profile and billing details between Android components as a
 * Parcelable. The public constructor fills only the profile fields, so balance and unitPrice stay
 * 0 and remark and tag stay null until they are set directly. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.drarivel.chat.ui.videochat;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerInfo implements Parcelable {
    public long peerId;
    public String nickname;
    public String avatarUrl;
    public int gender;
    public String countryCode;
    public int age;
    public boolean isVip;
    public int balance;
    public int unitPrice;
    public String remark;
    public String tag;

    public PeerInfo(long peerId, String nickname, String avatarUrl, int gender, String countryCode, int age, boolean isVip) {
        this.peerId = peerId;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.gender = gender;
        this.countryCode = countryCode;
        this.age = age;
        this.isVip = isVip;
    }

    /**
     * Order matters: a field added, removed or moved here must match writeToParcel, or every later
     * field is read from the wrong bytes.
     */
    protected PeerInfo(Parcel in) {
        peerId = in.readLong();
        nickname = in.readString();
        avatarUrl = in.readString();
        gender = in.readInt();
        countryCode = in.readString();
        age = in.readInt();
        // Parcel has no boolean write here, so isVip travels as one byte: 1 for true, 0 for false.
        isVip = in.readByte() != 0;
        balance = in.readInt();
        unitPrice = in.readInt();
        remark = in.readString();
        tag = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(peerId);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeInt(gender);
        dest.writeString(this.countryCode);
        dest.writeInt(age);
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeInt(balance);
        dest.writeInt(unitPrice);
        dest.writeString(remark);
        dest.writeString(tag);
    }

    public static final Creator<PeerInfo> CREATOR = new Creator<PeerInfo>() {
        @Override
        public PeerInfo createFromParcel(Parcel in) {
            return new PeerInfo(in);
        }

        @Override
        public PeerInfo[] newArray(int size) {
            return new PeerInfo[size];
        }
    };
}
