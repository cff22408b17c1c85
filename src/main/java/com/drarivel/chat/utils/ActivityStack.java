/*
 * Keeps static state fed by the lifecycle callbacks: the list of created activities, reordered so
 * the last resumed one is at the end, and a count of started activities. getTopActivity reads the
 * end of the list, isAppForeground reads the count, and listeners hear when the count moves
 * between 0 and 1. Because the state is static, every registered instance writes to the same list
 * and count.
 */
package com.drarivel.chat.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.drarivel.chat.ui.MainCherryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's activities through ActivityLifecycleCallbacks (registered by init from the
 * Application): the created ones in start order, and how many are started, which tells whether
 * the app is in the foreground. Listeners hear each foreground/background switch.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    public interface StatusChangeListener {
        void onStatusChanged(boolean foreground);
    }

    private static final List<Activity> activities = new ArrayList<>();
    private static final List<StatusChangeListener> listeners = new ArrayList<>();
    private static int startedCount = 0;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityStack());
    }

    public static Activity getTopActivity() {
        // Returns null when no activity is tracked.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static Activity getCurrentActivity() {
        return getTopActivity();
    }

    public static boolean isAppForeground() {
        return startedCount > 0;
    }

    public static boolean isMainRunning() {
        for (Activity activity : activities) {
            if (activity instanceof MainCherryActivity) {
                return true;
            }
        }
        return false;
    }

    public static void exitApp() {
        // Finishes a copy of the list, so removals during the loop do not disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    public static void addStatusChangeListener(StatusChangeListener listener) {
        // A listener that is already present is not added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeStatusChangeListener(StatusChangeListener listener) {
        listeners.remove(listener);
    }

    private static void notifyStatus(boolean foreground) {
        // Iterates a copy so a listener may remove itself while it is being told.
        for (StatusChangeListener listener : new ArrayList<>(listeners)) {
            listener.onStatusChanged(foreground);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the change from 0 to 1 reports foreground. When one activity opens another, the new
        // one starts before the old one stops, so the count goes 1, 2, 1 and no background event
        // fires.
        if (startedCount == 1) {
            notifyStatus(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The resumed activity becomes the top one.
        if (activities.remove(activity)) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            notifyStatus(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
