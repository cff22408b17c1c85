/*
 * Holds the call switches; ConfigLoader assigns a new instance, so a reference kept from an
 * earlier getInstance() keeps the old values.
 */
package com.drarivel.chat.config;

/**
 * Call switches from the cloud config (ConfigLoader).
 */
public class CallBlockManager {

    static CallBlockManager instance = new CallBlockManager();

    public boolean callEnabled;
    public int versionCode;
    /**
     * Has no setter; Gson fills it by field name from the key blocked.
     */
    private boolean blocked;

    public static CallBlockManager getInstance() {
        return instance;
    }

    /**
     * True when fake video calls are switched off.
     */
    public boolean isBlocked() {
        return blocked;
    }
}
