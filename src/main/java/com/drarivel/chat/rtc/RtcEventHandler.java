/*
 * Passes Agora engine events to an RtcListener held only weakly, so the handler never keeps the
 * listener alive. Each handled event runs the superclass method first, then forwards the same
 * arguments if the listener is still reachable. Once the listener has been collected, events are
 * dropped without notice.
 */
package com.drarivel.chat.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.ref.WeakReference;

public class RtcEventHandler extends IRtcEngineEventHandler {
    private WeakReference<RtcListener> listenerRef;

    public RtcEventHandler(RtcListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    private RtcListener getListener() {
        // Gives null once the listener has been garbage-collected, and every callback checks for
        // that before forwarding.
        return listenerRef == null ? null : listenerRef.get();
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        RtcListener listener = getListener();
        if (listener != null) {
            listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        super.onJoinChannelSuccess(channel, uid, elapsed);
        RtcListener listener = getListener();
        if (listener != null) {
            listener.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        super.onUserOffline(uid, reason);
        RtcListener listener = getListener();
        if (listener != null) {
            listener.onUserOffline(uid, reason);
        }
    }

}
