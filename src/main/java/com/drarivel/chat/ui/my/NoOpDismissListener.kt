package com.drarivel.chat.ui.my

import android.content.DialogInterface

/**
 * Shared, stateless dismiss listener for dialogs whose closing needs no follow-up.
 */
internal object NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // 空实现
    }
}
