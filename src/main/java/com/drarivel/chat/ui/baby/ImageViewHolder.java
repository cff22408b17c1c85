package com.drarivel.chat.ui.baby;

import android.view.View;

import com.drarivel.chat.ui.list.ListItem;
import com.drarivel.chat.utils.ViewUtils.ViewAnimUtils;

import java.util.ArrayList;

public final class ImageViewHolder extends BabyImageViewHolder implements View.OnClickListener {
    private ImageItem currentItem;
    private BabyImageAdapter currentAdapter;

    /**
     * The play button is always hidden. Only ImageItem entries update currentItem, so other item
     * types keep the value from an earlier bind.
     */
    @Override
    public void bind(BabyImageAdapter adapter, int position) {
        this.currentAdapter = adapter;
        ViewAnimUtils.hide(this.getPlayButton());
        ListItem listItem = adapter.getItems().get(position);
        if (listItem instanceof ImageItem) {
            ImageItem imageItem = this.currentItem = (ImageItem) listItem;
            this.getImageView().setImageURI(imageItem.getUrl());
        }
    }

    /**
     * Opens the preview at this image's index in the adapter's URL list. A duplicate URL opens at
     * its first match, and a missing one passes -1.
     */
    @Override
    public void onClick(View view) {
        ImageItem item = this.currentItem;
        if (item != null) {
            ArrayList<String> urls = this.currentAdapter.getImageUrls();
            ImagePreviewCherryActivity.Companion.start(this.itemView.getContext(), urls, urls.indexOf(item.getUrl()));
        }
    }

    public ImageViewHolder(View item) {
        super(item);

        this.itemView.setOnClickListener(this);
    }
}
