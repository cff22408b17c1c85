package com.drarivel.chat.config;

/**
 * Display switches from the cloud config (ConfigLoader). Kotlin callers read AppConfig2.instance,
 * Java callers getInstance(): the same object.
 */
public class AppConfig2 {

    public static AppConfig2 instance = new AppConfig2();

    /**
     * Hours between two boost-me shows for a non-VIP user.
     */
    public int boostMeShowTime;
    public boolean hideVipWallet;
    public boolean hideCoinWallet;
    public boolean showMoney;

    public static AppConfig2 getInstance() {
        return instance;
    }
}
