/*
 * Stores per-user guide flags in preferences, keying each value by a prefix plus the current
 * session's user id so accounts don't share them.
 */
package com.drarivel.chat.ui.guide2;

import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;

public class GuideFlagStore {

    public static void setKnubFavorite(boolean isFavorite) {
        PrefStore.putBoolean("cr_knubfva_" + UserSession.getUserId(), isFavorite);
    }

    public static void resetKnubCount() {
        PrefStore.putInt("cr_knubs_" + UserSession.getUserId(), 0);
    }

}
