package com.drarivel.chat.ui.my

import android.content.DialogInterface

/**
 * Shared, stateless dismiss listener; closing the exit dialog needs no follow-up.
 */
internal object NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // 空实现
    }
}
