/*
 * Notified from the greeting dialog's show listener, after the show has been reported.
 */
package com.drarivel.chat.module.sayhi;

import android.content.DialogInterface;

public interface ShowCallback {
    void onShow(DialogInterface dialog);
}
