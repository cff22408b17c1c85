/*
 * Collects the device-side values the app attaches to common request params. Each getter reads its
 * source fresh on every call: the default Locale, the analytics provider, ConnectivityManager or
 * TelephonyManager. Nothing is cached and the calls need no order. Where a source is missing, the
 * getter returns a fixed fallback string instead.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.drarivel.chat.analytics.Analytics;

import java.util.Locale;

/**
 * Device values for the common request params (never null).
 */
public class BaseInfoHelper {

    /**
     * Language and country, e.g. "en-US".
     */
    public static String getLc(Context context) {
        // The context argument is unused. The value follows the JVM default locale, so it changes
        // if the user switches language while the app runs.
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * The device token kept by the analytics provider.
     */
    public static String getToken(Context context) {
        String token = Analytics.getDeviceToken(context);
        // A provider that holds no token yet gives null, which becomes "".
        return token == null ? "" : token;
    }

    /**
     * The country code, e.g. "US".
     */
    public static String getLocale(Context context) {
        // Can be "" when the default locale carries no country, as with a bare language tag.
        return Locale.getDefault().getCountry();
    }

    /**
     * "WIFI", "MOBILE", ... for the active network, "none" without one.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and a missing active network both reach the "none" branch below.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting also counts as "none".
        if (info == null || !info.isConnected() || info.getTypeName() == null) {
            return "none";
        }
        return info.getTypeName();
    }

    /**
     * The SIM operator (MCC+MNC), "" without a SIM.
     */
    public static String getOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        // The null check covers a missing manager; an empty operator string passes through
        // unchanged.
        return operator == null ? "" : operator;
    }
}
