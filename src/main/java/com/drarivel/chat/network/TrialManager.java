/*
 * Singleton that keeps an expiry value in preferences and notifies weakly held listeners once it
 * is set. updateExpiry parses the given string. While the current TrialState is still pending, it
 * replaces that state with one that writes "expires,registered" to preferences and clears pending,
 * then posts the notification through ThreadUtils. The new state is not pending, so later calls do
 * nothing for the rest of the process.
 */
package com.drarivel.chat.network;

import android.text.TextUtils;

import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.utils.thread.ThreadUtils;

import java.util.WeakHashMap;

public class TrialManager {
    private static class TrialState {
        /**
         * Only the two-argument constructor sets this to false; the no-argument one leaves it true
         * whether or not the stored data parsed.
         */
        private boolean pending = true;
        TrialState() {
            // stored as "<expires>,<saved time>"
            String dataStr = PrefStore.getString("cr_kstr", null);
            if (!TextUtils.isEmpty(dataStr)) {
                // Exactly two comma-separated parts are required; a value with no comma or with
                // extra commas falls through.
                String[] data = dataStr.split(",");
                if (data.length == 2) {
                    try {
                        long expireTime = Long.parseLong(data[0]);
                        long regTime = Long.parseLong(data[1]);
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            long regTime = System.currentTimeMillis();
        }
        TrialState(long expires, long registered) {
            // Creating the state also persists it; example: expires 3600 at time T stores
            // "3600,T".
            PrefStore.putString("cr_kstr", expires + "," + registered);
            pending = false;
        }
    }
    /**
     * volatile so that a state swapped on one thread is seen by the next reader on another.
     */
    private volatile TrialState state = new TrialState();
    /**
     * Weak keys let listeners be collected without unregistering; only the keys matter.
     */
    private WeakHashMap<TrialManager.Listener, Object> listeners = new WeakHashMap<>();

    public interface Listener {
        void onStateChanged(TrialState state);
    }

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, and class initialization guarantees a single
         * instance across threads.
         */
        private static final TrialManager INSTANCE = new TrialManager();
    }

    private TrialManager() {
    }

    public static TrialManager getInstance() {
        return TrialManager.InstanceHolder.INSTANCE;
    }

    private void notifyListeners() {
        for (Listener listener : listeners.keySet()) {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    public void updateExpiry(String expiryInfo) {
        if (state.pending) {
            long expires = 0;
            try {
                expires = Long.parseLong(expiryInfo);
            } catch (Exception e) {
            }
            // Non-numeric or non-positive input, such as "abc" or "0", returns early and leaves
            // the state pending, so a later call can still set it.
            if (expires <= 0) {
                return;
            }
            state = new TrialState(expires, System.currentTimeMillis());
            // Notification is posted rather than run inline, and each listener receives the state
            // field as read when the task runs.
            ThreadUtils.post(() -> notifyListeners());
        }
    }
}
