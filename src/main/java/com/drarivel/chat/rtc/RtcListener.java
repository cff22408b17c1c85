/*
 * Receives the three engine events that RtcEventHandler forwards, with the engine's arguments
 * unchanged.
 */
package com.drarivel.chat.rtc;

public interface RtcListener {
    void onUserOffline(int uid, int reason);
    void onJoinChannelSuccess(String channel, int uid, int elapsed);
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);
}
