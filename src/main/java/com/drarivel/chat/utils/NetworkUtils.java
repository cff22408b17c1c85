/*
 * Answers whether a network is active by querying the ConnectivityManager, which is looked up once
 * and cached in a static field.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static ConnectivityManager connectivityManager;

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            // Only the first call's Context is used for the lookup. Later calls return the cached
            // manager whatever Context they pass.
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context, true);
    }

    public static boolean isNetworkAvailable(Context context, boolean onlyCheckConnected) {
        ConnectivityManager cMgr = getConnectivityManager(context);
        if (cMgr == null) {
            return false;
        }
        NetworkInfo ni = cMgr.getActiveNetworkInfo();

        // With true, the active network must be both connected and available; with false,
        // availability alone suffices. No active network gives false either way.
        if (onlyCheckConnected) {
            return ni != null && ni.isConnected() && ni.isAvailable();
        } else {
            return ni != null && ni.isAvailable();
        }
    }
}
