// Stand-in for io.rong.message.ImageMessage of the Rong Cloud IM SDK (not served by any registry):
// an image body (thumbnail and media URIs) with an optional extra string.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISCOUNTED)
public class ImageMessage extends MessageContent {

    private Uri thumUri;
    private Uri mediaUrl;
    private String extra;

    public static ImageMessage obtain(Uri thumUri, Uri mediaUrl) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.mediaUrl = mediaUrl;
        return message;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("imageUri", mediaUrl == null ? null : mediaUrl.toString());
            // The thumbnail's URI text goes under "content" here; the SDK's ImageMessage puts the
            // thumbnail image itself there, Base64-encoded.
            json.put("content", thumUri == null ? null : thumUri.toString());
            json.put("extra", extra);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumUri == null ? null : thumUri.toString());
        dest.writeString(mediaUrl == null ? null : mediaUrl.toString());
        dest.writeString(extra);
    }

    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel in) {
            String thum = in.readString();
            String media = in.readString();
            ImageMessage message = obtain(thum == null ? null : Uri.parse(thum), media == null ? null : Uri.parse(media));
            message.extra = in.readString();
            return message;
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
