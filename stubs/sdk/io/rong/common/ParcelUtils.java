// Stand-in for io.rong.common.ParcelUtils of the Rong Cloud IM SDK (not served by any registry):
// the two string helpers the app's custom messages use for their Parcel form.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {

    public static String readFromParcel(Parcel in) {
        return in.readString();
    }

    public static void writeToParcel(Parcel out, String value) {
        out.writeString(value);
    }
}
