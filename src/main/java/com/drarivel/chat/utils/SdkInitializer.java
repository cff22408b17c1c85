/*
 * Initializes CanonSdk with the application context and a false flag, swallowing any exception so
 * startup carries on.
 */
package com.drarivel.chat.utils;

import android.content.Context;

import com.sdk.canon.CanonSdk;

public class SdkInitializer {

    public static void initSdk(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            CanonSdk.init(appContext, false);
        } catch (Exception ignored) {
        }
    }


}
