/*
 * Stores version data in PrefStore: a single version code, written only when absent, and a JSON
 * list of version entries capped at two. VERSION_CODE serves both as the default read back and as
 * the value each save compares against.
 */
package com.drarivel.chat.utils;

import android.text.TextUtils;

import com.drarivel.chat.prefs.PrefStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class VersionPrefs {
    private static final String KEY_VERSION_CODE = "cr_kfiv";
    private static final long VERSION_CODE = 1068;

    public static long getSavedVersionCode() {
        // Falls back to VERSION_CODE when nothing is stored, so before initVersionCode runs, the
        // result equals the current code.
        return PrefStore.getLong(KEY_VERSION_CODE, VERSION_CODE);
    }


    static String versionsKey = "prf_k_versions";

    private static List<VersionInfo> loadVersions() {
        String json = PrefStore.getString(versionsKey, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        // An empty or missing stored string yields an empty list without going through Gson.
        return  new Gson().fromJson(json, new TypeToken<List<VersionInfo>>() {}.getType());
    }

    /**
     * An entry is appended only when VERSION_CODE exceeds the newest stored code. Example:
     * [1060, 1065] becomes [1065, 1068].
     */
    public static void saveVersion() {
        List<VersionInfo> versions = loadVersions();
        if (versions == null) {
            versions = new ArrayList<>();
        }
        VersionInfo lastVersion = null;
        if (versions.size() > 0) {
            lastVersion = versions.get(versions.size() - 1);
        }
        // Equal or lower codes add nothing, so saving twice in one build keeps a single entry.
        if (lastVersion == null || VERSION_CODE > lastVersion.getVersionCode()) {
            versions.add(new VersionInfo("1.0.2", VERSION_CODE));
        }

        // only the two most recent entries are kept
        if (versions.size() > 2) {
            versions.remove(0);
        }
        PrefStore.putString(versionsKey, new Gson().toJson(versions));
    }

    public static void initVersionCode() {
        if (!PrefStore.contains(KEY_VERSION_CODE)) {
            PrefStore.putLong(KEY_VERSION_CODE, VERSION_CODE);
        } 
    }
}
