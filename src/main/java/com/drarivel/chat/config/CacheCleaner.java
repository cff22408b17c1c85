/*
 * The held values stay in use until the reload succeeds, and a failed reload leaves them as they
 * were.
 */
package com.drarivel.chat.config;

/**
 * Drops the held cloud config by loading it again.
 */
public class CacheCleaner {

    public static void clear() {
        ConfigLoader.load();
    }
}
