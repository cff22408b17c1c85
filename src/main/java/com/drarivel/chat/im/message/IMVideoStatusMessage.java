/*
 * Read-only bean: only Gson sets duration, which stays 0 when absent.
 */
package com.drarivel.chat.im.message;

/**
 * Body of a VIDEO_CHAT/3014 (call ended) message: the call's duration in seconds.
 */
public class IMVideoStatusMessage {

    private int duration;

    public int getDuration() {
        return duration;
    }
}
