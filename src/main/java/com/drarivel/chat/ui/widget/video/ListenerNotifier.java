package com.drarivel.chat.ui.widget.video;

public final class ListenerNotifier {

    public static void notifyRenderStart(final VideoTextureController.PlaybackListener listener) {
    }

    public static void notifyBufferingEnd(final VideoTextureController.PlaybackListener listener) {
    }

    public static void notifyError(final VideoTextureController.PlaybackListener listener,
                                   final int what, final int extra) {
    }

    public static void notifyCompletion(final VideoTextureController.PlaybackListener listener) {
    }
}
