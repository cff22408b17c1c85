/*
 * Tells whether the caller runs on the main thread by comparing loopers.
 */
package com.drarivel.chat.utils;

import android.os.Looper;

public class ThreadUtils {

    /**
     * 判断当前线程是否为主线程
     */
    public static boolean isMainThread() {
        Looper looper = Looper.myLooper();
        // A thread without a Looper gets null from myLooper, which never equals the main looper,
        // so the result is false.
        return Looper.getMainLooper().equals(looper);
    }

}
