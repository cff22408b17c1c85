/*
 * Static access to one private SharedPreferences file, opened lazily from the application context
 * on first use. Reads return the caller's default when a key is missing. Writes use apply, which
 * updates memory at once and persists in the background without reporting a result. Named helpers
 * wrap fixed keys for refresh time, goods fetch time and list, and currency.
 */
package com.drarivel.chat.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.drarivel.chat.MeetCherryApp;

public class PrefStore {
    public static final String PREF_NAME = "cr_nm_pref_configs";

    /**
     * Created once by getPrefs and shared by all calls.
     */
    private static SharedPreferences sharedPrefs = null;

    public static final String k_baby_last_refresh_time = "cr_k_baby_last_refresh_time";



    public static boolean contains(String key) {
        return getPrefs().contains(key);
    }


    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }



    static String k_gp_currency = "k_gp_currency";

    static String cr_goods_fetch_time = "cr_goods_fetch_time";
    static String cr_gf_li = "cr_gf_li";


    public static long getBabyLastRefreshTime() {
        return getLong(k_baby_last_refresh_time, 0);
    }

    public static void setBabyLastRefreshTime(long now) {
        putLong(k_baby_last_refresh_time, now);
    }


    public static long getGoodsFetchTime() {
        return getLong(cr_goods_fetch_time, 0);
    }

    public static void setGoodsFetchTime(long time) {
        putLong(cr_goods_fetch_time, time);
    }

    public static void setGoodsFetchList(String data) {
        // Writes directly through the editor, where a null value removes the key.
        getPrefs().edit().putString(cr_gf_li, data).apply();
    }

    public static void putInt(@NonNull String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void putLong(@NonNull String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void putString(@NonNull String key, @NonNull String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static String getCurrency() {
        // Empty when no currency was saved.
        return getString(k_gp_currency, "");
    }

    private static SharedPreferences getPrefs() {
        // Lazy creation under the class lock; MeetCherryApp must provide its context before the
        // first read or write.
        if (sharedPrefs == null) {
            synchronized (PrefStore.class) {
                if (sharedPrefs == null) {
                    sharedPrefs = MeetCherryApp.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sharedPrefs;
    }

}
