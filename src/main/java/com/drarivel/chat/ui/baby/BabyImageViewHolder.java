/*
 * Base holder for the media strip. It looks up the image view and the play button once in the item
 * view, and subclasses fill them in bind from the adapter and position.
 */
package com.drarivel.chat.ui.baby;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

public abstract class BabyImageViewHolder extends RecyclerView.ViewHolder {
    private final SimpleDraweeView imageView;
    private final View playButton;

    protected final SimpleDraweeView getImageView() {
        return imageView;
    }

    protected final View getPlayButton() {
        return playButton;
    }

    public abstract void bind(BabyImageAdapter adapter, int position);

    public BabyImageViewHolder(View item) {
        super(item);
        imageView = item.findViewById(R.id.image_item);
        playButton = item.findViewById(R.id.play_btn);
    }


}
