/*
 * Static entry point for analytics that forwards each call to the AnalyticsProvider installed
 * through setProvider. setProvider must run before getAppName, reportEvent or getDeviceToken,
 * because those calls dereference the provider directly.
 */
package com.drarivel.chat.analytics;

import android.content.Context;

import com.drarivel.chat.MeetCherryApp;

import java.util.Map;

public final class Analytics {

    /**
     * Null until setProvider runs, and shared by every static call.
     */
    private static AnalyticsProvider provider;

    public static Context getAppContext() {
        return MeetCherryApp.getAppContext();
    }

    public static String getAppName(Context context) {
        return provider.getAppName(context);
    }

    public static void setProvider(AnalyticsProvider provider) {
        Analytics.provider = provider;
    }

    public static void reportEvent(String eventName, Map<String, String> params) {
        provider.reportEvent(getAppContext(), eventName, params);
    }

    public static String getDeviceToken(Context context) {
        return provider.getDeviceToken(context);
    }
}
