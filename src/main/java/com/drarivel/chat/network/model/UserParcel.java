/*
 * User data that Gson fills from JSON and that Android passes between components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order (userId,
 * videoIntroduction, nickName, age, avatar, country), and CREATOR routes reads to that
 * constructor. Strings that read back as null are replaced by "", so the getters return non-null
 * values after a round trip. Only the first comma-separated avatar URL is written, so a parcelled
 * copy keeps just that one.
 */
package com.drarivel.chat.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class UserParcel implements Parcelable {

    @SerializedName("userId")
    private long userId = -1;

    @SerializedName("videoIntroduction")
    private String videoIntroduction = "";

    @SerializedName("nickName")
    private String nickName = "";

    @SerializedName("age")
    private int age;

    @SerializedName("avatar")
    private String avatar = "";

    @SerializedName("country")
    private String country = "";

    public UserParcel() {
    }

    public UserParcel(Parcel parcel) {
        this();
        this.userId = parcel.readLong();
        // readString gives null when null was written; falling back to "" keeps the string fields
        // non-null.
        String str = parcel.readString();
        if (str == null) {
            str = "";
        }
        this.videoIntroduction = str;
        str = parcel.readString();
        if (str == null) {
            str = "";
        }
        this.nickName = str;
        // This readInt must come between the nickName and avatar reads to mirror writeToParcel;
        // reordering it would shift every later value.
        this.age = parcel.readInt();
        str = parcel.readString();
        if (str == null) {
            str = "";
        }
        this.avatar = str;
        str = parcel.readString();
        if (str == null) {
            str = "";
        }
        this.country = str;
    }

    public final int getAge() {
        return this.age;
    }

    // The avatar field may hold several comma-separated URLs; the first one is used.
    public final String getAvatarUrl() {
        // With limit -1, trailing empty parts are kept; "a.jpg,b.jpg" gives "a.jpg", and "" gives
        // "".
        return this.avatar.split(",", -1)[0];
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getNickName() {
        return this.nickName;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    public final long getUserId() {
        return this.userId;
    }

    public final String getVideoIntroduction() {
        return this.videoIntroduction;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.userId);
        parcel.writeString(this.videoIntroduction);
        parcel.writeString(this.nickName);
        parcel.writeInt(this.age);
        // Writes the first URL only, so an avatar of "a.jpg,b.jpg" comes back as "a.jpg" in the
        // copy.
        parcel.writeString(getAvatarUrl());
        parcel.writeString(this.country);
    }

    /**
     * Its constructor is private, so the only instance is CREATOR below.
     */
    public static final class UserParcelCreator implements Parcelable.Creator<UserParcel> {
        private UserParcelCreator() {
        }

        @Override
        public UserParcel createFromParcel(Parcel parcel) {
            return new UserParcel(parcel);
        }

        @Override
        public UserParcel[] newArray(int size) {
            return new UserParcel[size];
        }
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the class from a
     * Parcel.
     */
    public static final UserParcelCreator CREATOR = new UserParcelCreator();

}
