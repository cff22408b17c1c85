/*
 * Turns ISO country codes into display text and flag drawables. Both methods fall back instead of
 * failing on empty or unknown codes. The flag lookup reads resources through
 * MeetCherryApp.getAppContext, so it needs the app to exist.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.drarivel.chat.MeetCherryApp;
import com.drarivel.video.R;

import java.util.Locale;

public class FormatUtils {

    /**
     * The country's display name for an ISO code ("IN" -> "India"); an unknown code comes back
     * as it is, null or empty as "".
     */
    public static String formatCountry(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return "";
        }
        // The name is given in the default locale's language, so the same code can show
        // differently on two devices.
        String name = new Locale("", countryCode).getDisplayCountry();
        return TextUtils.isEmpty(name) ? countryCode : name;
    }

    /**
     * The drawable flag_<code> (lower case) when the app has one, else flag_default.
     */
    public static int getCountryFlagResId(String countryCode) {
        if (!TextUtils.isEmpty(countryCode)) {
            Context context = MeetCherryApp.getAppContext();
            // getIdentifier searches by name at run time and returns 0 when no such drawable
            // exists; for example, "IN" looks up flag_in. Lower-casing with Locale.US avoids
            // locale-specific case rules such as the Turkish dotless i.
            int resId = context.getResources().getIdentifier(
                    "flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
            if (resId != 0) {
                return resId;
            }
        }
        return R.drawable.flag_default;
    }
}
