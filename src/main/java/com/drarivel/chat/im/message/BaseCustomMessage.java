/*
 * Carries three strings as RongCloud message content: domain, subType and body. encode and the
 * byte[] constructor use a UTF-8 JSON object with those three keys. writeToParcel and the Parcel
 * constructor move the same strings in a fixed order. Subclasses add only the message tag.
 * isSameSessionAs treats body as JSON text holding a chatId.
 */
package com.drarivel.chat.im.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.drarivel.chat.utils.Logger;

import io.rong.common.ParcelUtils;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCustomMessage extends MessageContent {
    public static final String TAG = "BaseCustomMessage";
    public String mDomain;
    public String mSubType;
    public String mBody;

    /**
     * Written by neither encode nor writeToParcel, so it is false on any object rebuilt from bytes
     * or a parcel.
     */
    public transient boolean isOffline;

    public static final Parcelable.Creator<BaseCustomMessage> CREATOR = new Parcelable.Creator<BaseCustomMessage>() {
        @Override
        public BaseCustomMessage createFromParcel(Parcel in) {
            return new BaseCustomMessage(in);
        }

        @Override
        public BaseCustomMessage[] newArray(int size) {
            return new BaseCustomMessage[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: domain, subType, body.
     */
    public BaseCustomMessage(Parcel in) {
        mDomain = ParcelUtils.readFromParcel(in);
        mSubType = ParcelUtils.readFromParcel(in);
        mBody = ParcelUtils.readFromParcel(in);
    }

    public BaseCustomMessage(String domain, String subType, String body) {
        mDomain = domain;
        mSubType = subType;
        mBody = body;
    }

    /**
     * A key missing from the JSON leaves its field null. Text that is not a JSON object is logged
     * and leaves all three fields null.
     */
    public BaseCustomMessage(byte[] data) {
        String jsonstr = null;
        try {
            jsonstr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logDebug(TAG, e.getMessage());
        }

        JSONObject object = null;
        try {
            object = new JSONObject(jsonstr);

            if (object.has("domain")) {
                mDomain = object.optString("domain");
            }

            if (object.has("subType")) {
                mSubType = object.optString("subType");
            }

            if (object.has("body")) {
                mBody = object.optString("body");
            }

        } catch (JSONException e) {
            Logger.logDebug(TAG, e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json drops a key put with a null value, so a null field is left out and decodes
            // back to null.
            jsonObject.put("domain", mDomain);
            jsonObject.put("body", mBody);
            jsonObject.put("subType", mSubType);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("JSONException", e.getMessage());
        }

        // Reached only if UTF-8 is reported unsupported.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, mDomain);
        ParcelUtils.writeToParcel(dest, mSubType);
        ParcelUtils.writeToParcel(dest, mBody);
    }

    public String getBody() {
        return mBody;
    }

    public String getDomain() { return mDomain; }

    public String getSubType() { return mSubType; }

    public final boolean isSameSessionAs(String peerAccountId) {
        // A missing body does not parse either.
        if (mBody == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(mBody);
            // Matches when the chatId string in the body equals peerAccountId. A body that is not
            // a JSON object prints its stack trace and gives false.
            if (TextUtils.equals(object.optString("chatId"), peerAccountId)) return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
