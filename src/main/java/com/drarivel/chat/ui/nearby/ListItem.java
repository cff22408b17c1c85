package com.drarivel.chat.ui.nearby;

import com.drarivel.chat.ui.my.WalletFragment;

/**
 * A list row that names its view type. The same thing as WalletFragment.ListItem
 * (int getItemType()), under the name the nearby list uses.
 */
public interface ListItem extends WalletFragment.ListItem {
}
