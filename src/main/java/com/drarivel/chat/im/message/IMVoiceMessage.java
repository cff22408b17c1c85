/*
 * Plain voice clip data: url and duration, defaulting to null and 0.
 */
package com.drarivel.chat.im.message;

public class IMVoiceMessage {
    public String url = null;
    public int duration = 0;
}
