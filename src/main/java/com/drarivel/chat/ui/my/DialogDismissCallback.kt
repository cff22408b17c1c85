/*
 * Closes the given SubVipDialog when its confirm action fires.
 */
package com.drarivel.chat.ui.my

import com.drarivel.chat.ui.SubVipDialog

internal object DialogDismissCallback : SubVipDialog.OnConfirmListener {
    override fun onConfirm(dialog: SubVipDialog) {
        dialog.dismiss()
    }
}
