/*
 * Forwards to ThreadUtils.post, so tasks always queue on the main looper, even when called from
 * the main thread.
 */
package com.drarivel.chat.utils.thread;

/**
 * Posts to the main looper.
 */
public class UiThreadHandler {

    public static void post(Runnable task) {
        ThreadUtils.post(task);
    }
}
