/*
 * Contract that Analytics delegates to for device tokens, event reporting and the app name.
 */
package com.drarivel.chat.analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsProvider {

    String getDeviceToken(Context context);

    void reportEvent(Context context, String key, Map<String, String> data);

    String getAppName(Context context);
}
