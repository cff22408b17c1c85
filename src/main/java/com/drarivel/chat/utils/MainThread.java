/*
 * Groups main-thread helpers. post forwards to ThreadUtils' shared main-looper Handler, so the
 * task is always queued, even when called on the main thread. The nested helper picks the context
 * a WebView should be built with.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.drarivel.chat.utils.thread.ThreadUtils;

/**
 * Main-thread entry points.
 */
public class MainThread {

    public static void post(Runnable task) {
        ThreadUtils.post(task);
    }

    public static final class WebViewContextHelper {

        /**
         * On Android 5.x a WebView built on an AppCompat context can crash while loading its
         * resources; there it gets a plain configuration context instead.
         */
        public static Context wrap(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                return context.createConfigurationContext(new Configuration());
            }
            // Every other API level gets the caller's context back unchanged.
            return context;
        }
    }
}
