/*
 * Applies a fixed pair of enter and exit animation resources to an Activity's pending transition,
 * one pairing per method. Every method ignores a null Activity and wraps its
 * overridePendingTransition call in a Runnable. That Runnable runs at once on the main thread.
 * From any other thread it is handed to UiThreadHandler.post, so the override is applied later
 * rather than before the method returns.
 */
package com.drarivel.chat.utils;

import android.app.Activity;

import com.drarivel.chat.utils.thread.UiThreadHandler;
import com.drarivel.video.R;

public class ActivityTransitions {
    /**
     * Pairs a right-side enter with a left-side leave, so the new page comes in from the right
     * while the old one leaves to the left.
     */
    public static void slideInFromRight(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_right_enter, R.anim.meet_page_left_leave);
            }
        };

        // The thread is checked on each call rather than always posting, so a caller already on
        // the main thread gets the override applied synchronously, in step with the startActivity
        // or finish call it just made.
        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    /**
     * Mirror of slideInFromRight: the entering page comes from the left and the current page
     * leaves to the right.
     */
    public static void slideInFromLeft(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_left_enter, R.anim.meet_page_right_leave);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void slideUp(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_up_enter, R.anim.meet_page_up_leave);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void fadeInPage(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                // A 0 exit resource means the outgoing page gets no animation; only the incoming
                // page fades in.
                activity.overridePendingTransition(R.anim.meet_page_fade_in, 0);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void enterPageDown(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(R.anim.meet_page_down_enter, 0);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void finishPageUp(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                // Here the 0 is on the enter side, so nothing animates in and only the leaving
                // page moves.
                activity.overridePendingTransition(0, R.anim.meet_page_finish_up_leave);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void finishPageDown(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.meet_page_finish_down_leave);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }

    public static void fadeOutPage(Activity activity) {
        if (activity == null)
            return;
        final Runnable animation = new Runnable() {
            @Override
            public void run() {
                activity.overridePendingTransition(0, R.anim.meet_page_fade_out);
            }
        };

        if (ThreadUtils.isMainThread()) {
            animation.run();
        } else {
            UiThreadHandler.post(animation);
        }
    }
}
