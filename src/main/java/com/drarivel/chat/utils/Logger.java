/*
 * Writes log lines under one shared tag, prefixing each message with the current thread name and
 * the caller's tag, for example {main}[Chat] hello.
 */
package com.drarivel.chat.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "cr_LOG";
    /**
     * Off by default. While false, debug, info and exception output are dropped, but logError
     * still always writes.
     */
    private static boolean debugEnabled = false;

    public static void logError(String tag, String msg) {
        Log.e(TAG, formatMessage(tag, msg));
    }

    private static String formatMessage(String tag, String msg) {
        return "{" + Thread.currentThread().getName() + "}" + "[" + tag + "] " + msg;
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(TAG, formatMessage(tag, msg));
        }
    }

    public static void logException(String tag, String msg, Throwable e) {
        if (!debugEnabled) {
            return;
        }
        logError(tag, msg);
        Throwable ex = e;
        // Walks the cause chain. For each Throwable, its message and then each of its stack frames
        // are logged as separate tab-indented error lines before moving on to getCause().
        while (ex != null) {
            logError(tag, ex.getMessage());
            StackTraceElement[] stackTrace = ex.getStackTrace();
            for (StackTraceElement it : stackTrace) {
                logError(tag, "\t" + it.toString());
            }
            ex = ex.getCause();
        }

    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(TAG, formatMessage(tag, msg));
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
