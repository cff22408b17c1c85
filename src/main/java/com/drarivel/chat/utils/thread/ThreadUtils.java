/*
 * Schedules work on the main thread through one static Handler bound to the main looper, and off
 * it through one shared cached thread pool. Several entry points are aliases: runOnUiThread,
 * runDelayed and execute forward to the others. Changing post, postDelayed or runInBackground
 * therefore changes every alias built on them.
 */
package com.drarivel.chat.utils.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main-thread and background helpers. isMainThread comes from utils.ThreadUtils.
 */
public class ThreadUtils extends com.drarivel.chat.utils.ThreadUtils {

    /**
     * Built from getMainLooper, so it targets the main thread no matter which thread first loads
     * this class.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool reuses idle threads and creates new ones without a limit. Nothing here shuts
     * it down.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    /**
     * The int delay widens to long. A delay of 0 still posts, so the task runs after the
     * main-thread message currently running.
     */
    public static void runDelayed(Runnable task, int delayMillis) {
        postDelayed(task, delayMillis);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnMainThread(Runnable task) {
        if (isMainThread()) {
            // Running inline means the task finishes before this method returns, whereas post
            // queues it behind pending messages.
            task.run();
        } else {
            post(task);
        }
    }

    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    public static void execute(Runnable task) {
        runInBackground(task);
    }
}
