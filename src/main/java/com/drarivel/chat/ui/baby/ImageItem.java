/*
 * Wraps an image URL as a list entry reporting item type 2, distinct from VideoItem's type 1.
 */
package com.drarivel.chat.ui.baby;

import com.drarivel.chat.ui.list.ListItem;

public final class ImageItem implements ListItem {
    private final String url;

    @Override
    public int getItemType() {
        return 2;
    }

    public ImageItem(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return this.url;
    }
}
