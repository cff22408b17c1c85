/*
 * Reads the signed-in user's id from UserSession on each call and maps null to "", so request code
 * can add it without checks. The context is unused.
 */
package com.drarivel.chat.utils;

import android.content.Context;

import com.drarivel.chat.network.info.UserSession;

public class UserUtils {

    /**
     * The signed-in user's id ("" when nobody is signed in).
     */
    public static String getCustomerId(Context context) {
        String userId = UserSession.getUserId();
        return userId == null ? "" : userId;
    }
}
