/*
 * Value holder pairing a version name with its numeric code. Both fields are set once in the
 * constructor, and only the code has a getter.
 */
package com.drarivel.chat.utils;

/**
 * One installed app version, kept as JSON by VersionPrefs.
 */
public class VersionInfo {
    private String versionName;
    private long versionCode;

    public VersionInfo(String versionName, long versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public long getVersionCode() {
        return versionCode;
    }
}
