/*
 * Detects the device maker by comparing lowercased Build.MANUFACTURER or Build.BRAND against fixed
 * names; isRedmiOrXiaomi accepts either of two brand names.
 */
package com.drarivel.chat.ui.permission;

import android.os.Build;
import android.text.TextUtils;

public class RomUtils {

    public static boolean isVivo() {
        return TextUtils.equals(Build.MANUFACTURER.toLowerCase(), "vivo");
    }

    public static boolean isRedmiOrXiaomi() {
        return (TextUtils.equals(Build.BRAND.toLowerCase(), "redmi") || TextUtils.equals(Build.BRAND.toLowerCase(), "xiaomi"));
    }
}
