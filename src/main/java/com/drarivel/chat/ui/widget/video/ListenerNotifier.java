/*
 * Static hooks that take a PlaybackListener, plus error codes for errors, all with empty bodies,
 * so calling any of them neither touches the listener nor has any other effect.
 */
package com.drarivel.chat.ui.widget.video;

public final class ListenerNotifier {

    public static void notifyRenderStart(final VideoTextureController.PlaybackListener listener) {
    }

    public static void onBufferingStart(final VideoTextureController.PlaybackListener listener) {
    }

    public static void onBufferingEnd(final VideoTextureController.PlaybackListener listener) {
    }

    public static void onPlaybackError(final VideoTextureController.PlaybackListener listener,
                                   final int what, final int extra) {
    }

    public static void onPlaybackCompleted(final VideoTextureController.PlaybackListener listener) {
    }
}
