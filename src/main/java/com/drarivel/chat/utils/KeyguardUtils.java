/*
 * Reports whether the keyguard is currently showing, reading KeyguardManager through the
 * application instance so callers need no Context.
 */
package com.drarivel.chat.utils;

import android.app.KeyguardManager;
import android.content.Context;

import com.drarivel.chat.MeetCherryApp;

public class KeyguardUtils {
    public static boolean isScreenLocked() {
        Context context = MeetCherryApp.getInstance();

        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        return keyguardManager.isKeyguardLocked();
    }
}
