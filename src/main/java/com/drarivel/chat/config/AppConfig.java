/*
 * Holds the sign-in client ids; ConfigLoader swaps the whole instance when the cloud config
 * arrives.
 */
package com.drarivel.chat.config;

/**
 * Sign-in client ids from the cloud config (ConfigLoader); empty until it has loaded.
 */
public class AppConfig {

    static AppConfig instance = new AppConfig();

    public String googleClientId = "";
    public String facebookAppId = "";

    public static AppConfig getInstance() {
        return instance;
    }
}
