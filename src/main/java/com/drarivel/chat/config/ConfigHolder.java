/*
 * Holds one switch; ConfigLoader swaps the instance, so a reference kept from get() keeps the old
 * value.
 */
package com.drarivel.chat.config;

/**
 * The one-free repurchase switch from the cloud config (ConfigLoader).
 */
public class ConfigHolder {

    static ConfigHolder instance = new ConfigHolder();

    public boolean enabled;

    public static ConfigHolder get() {
        return instance;
    }
}
