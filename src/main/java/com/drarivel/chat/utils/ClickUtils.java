/*
 * Debounces taps app-wide with one static timestamp shared by every caller, so a tap on one button
 * also blocks a tap on another inside the interval.
 */
package com.drarivel.chat.utils;

import android.os.SystemClock;

public class ClickUtils {

    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime = 0;

    /**
     * True when this click comes within 500 ms of the last accepted one (it is then ignored by
     * the caller).
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected tap does not move lastClickTime. Taps at 0, 400 and 800 ms are accepted,
        // rejected and accepted, because 800 - 0 >= 500.
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
