package com.drarivel.chat.ui.list;

import com.drarivel.chat.ui.my.WalletFragment;

/**
 * A list row that names its view type (int getItemType()): the same thing as
 * WalletFragment.ListItem, under the name the baby media strip uses (1 = video, 2 = image).
 */
public interface ListItem extends WalletFragment.ListItem {
}
