package com.drarivel.chat.ui.my

/**
 * One row of the VIP page's privilege list: icon drawable, title and description.
 */
data class VipPrivilege(val icon: Int, val title: String, val desc: String)
