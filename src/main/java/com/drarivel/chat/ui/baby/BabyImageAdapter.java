/*
 * Feeds a horizontal RecyclerView from a list of ListItem entries that callers fill through
 * getItems and then notify. Each entry's item type picks the holder class, and each holder binds
 * itself by reading the adapter at its position. The adapter also gives the image URLs in list
 * order and holds an optional bitmap that recycleBitmap releases.
 */
package com.drarivel.chat.ui.baby;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.chat.ui.list.ListItem;
import com.drarivel.video.R;

import java.util.ArrayList;

/**
 * Horizontal media strip. A view type of 1 maps to VideoViewHolder, and any other value maps to
 * ImageViewHolder.
 */
public final class BabyImageAdapter extends RecyclerView.Adapter<BabyImageViewHolder> {
    private Bitmap bitmap;
    private final ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Returns a new list on each call with the URLs of ImageItem entries only. Video entries are
     * left out, so indices here can differ from adapter positions.
     */
    public final ArrayList<String> getImageUrls() {
        ArrayList<String> urls = new ArrayList<>();

        for (ListItem it : items) {
            if (it instanceof ImageItem) {
                urls.add(((ImageItem) it).getUrl());
            }
        }

        return urls;
    }

    /**
     * Returns the live list, not a copy. Changes show only after the caller notifies the adapter.
     */
    public final ArrayList<ListItem> getItems() {
        return items;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onBindViewHolder(BabyImageViewHolder holder, int position) {
        holder.bind(this, position);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public BabyImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BabyImageViewHolder holder;
        if (viewType == 1) {
            // Both types inflate the same baby_image_item layout; only the holder class differs.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.baby_image_item, parent, false);
            holder = new VideoViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.baby_image_item, parent, false);
            holder = new ImageViewHolder(view);
        }

        return holder;
    }

    // Only an immutable bitmap is recycled here.
    public final void recycleBitmap() {
        if (bitmap != null) {
            Bitmap target = bitmap;
            if (target.isMutable()) {
                target = null;
            }

            if (target != null) {
                target.recycle();
            }
        }

    }
}
