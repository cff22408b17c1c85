/*
 * Notified from the greeting dialog's onDismiss, before the superclass dismissal runs.
 */
package com.drarivel.chat.module.sayhi;

public interface DismissCallback {
    void onDismiss();
}
