// Stand-in for the Agora RTC SDK's io.agora.rtc.IRtcEngineEventHandler (Agora Video SDK 3.x, a
// native engine that can't run here): the engine events the app overrides, each a no-op by default.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /** The local user joined the channel. */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /** The first video frame of a remote user was received and decoded. */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    /** A remote user left the channel (reason 0 = quit) or dropped offline. */
    public void onUserOffline(int uid, int reason) {
    }
}
