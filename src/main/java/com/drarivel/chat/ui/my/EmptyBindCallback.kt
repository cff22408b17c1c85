/*
 * Bind callback that leaves the dialog's views exactly as the layout inflated them.
 */
package com.drarivel.chat.ui.my

import com.drarivel.chat.ui.widget.CherryDialog
import com.drarivel.chat.ui.widget.DialogViewHolder

internal class EmptyBindCallback : CherryDialog.OnBindListener {
    override fun onBind(bindViewHolder: DialogViewHolder) {}
}
