/*
 * Holds the display switches; ConfigLoader assigns a new object to instance, so each read of
 * instance or getInstance() sees the latest load.
 */
package com.drarivel.chat.config;

/**
 * Display switches from the cloud config (ConfigLoader). Kotlin callers read DisplayConfig.instance,
 * Java callers getInstance(): the same object.
 */
public class DisplayConfig {

    public static DisplayConfig instance = new DisplayConfig();

    /**
     * Hours between two boost-me shows for a non-VIP user.
     */
    public int boostMeShowTime;
    public boolean hideVipWallet;
    public boolean hideCoinWallet;
    public boolean showMoney;

    public static DisplayConfig getInstance() {
        return instance;
    }
}
