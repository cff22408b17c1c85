package com.sdk.canon;

import android.content.Context;

/**
 * Stand-in for com.sdk.canon.CanonSdk, an outside SDK that no registry serves and whose work is
 * unknown. Only the member the app calls (utils.SdkInitializer): init keeps the application
 * context and the debug flag, and does nothing more.
 */
public class CanonSdk {

    private static Context context;
    private static boolean debug;

    public static void init(Context appContext, boolean debugMode) {
        context = appContext.getApplicationContext();
        debug = debugMode;
    }
}
