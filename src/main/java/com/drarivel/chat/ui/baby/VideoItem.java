/*
 * Wraps a video URL as a list entry reporting item type 1, distinct from ImageItem's type 2.
 */
package com.drarivel.chat.ui.baby;

import com.drarivel.chat.ui.list.ListItem;

public final class VideoItem implements ListItem {
    private final String videoUrl;

    @Override
    public int getItemType() {
        return 1;
    }

    public VideoItem(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public final String getVideoUrl() {
        return this.videoUrl;
    }
}
