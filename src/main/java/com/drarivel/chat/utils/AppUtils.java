/*
 * Gives callers the device id by asking RetrofitClient.getAndroidId on every call; nothing is
 * cached here.
 */
package com.drarivel.chat.utils;

import android.content.Context;

import com.drarivel.chat.network.RetrofitClient;

public class AppUtils {

    /**
     * The device's ANDROID_ID, sent as advertisingId/gaid with purchases.
     */
    public static String getDeviceId(Context context) {
        return RetrofitClient.getAndroidId(context);
    }
}
