package com.drarivel.chat.ui.baby

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.view.View
import com.drarivel.chat.cache.BitmapCache
import com.drarivel.chat.ui.PlayCherryActivity
import com.drarivel.chat.utils.thread.ThreadUtils
import com.drarivel.chat.utils.ViewUtils.ViewAnimUtils
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Shows a video item as a still frame. Inside BabyInfoCherryActivity, a tap opens the player.
 */
class VideoViewHolder(item: View) : BabyImageViewHolder(item), View.OnClickListener {
    private var currentItem: VideoItem? = null

    override fun bind(adapter: BabyImageAdapter, position: Int) {
        ViewAnimUtils.animate(this.playButton)
        val item = adapter.items[position]
        if (item is VideoItem) {
            this.currentItem = item
            // Frames are cached by video url. A hit skips extraction.
            val bitmap = BitmapCache.getInstance().getBitmap(item.videoUrl)
            if (bitmap == null) {
                loadThumbnail(adapter, imageView, item.videoUrl)
            } else {
                imageView.hierarchy.setPlaceholderImage(BitmapDrawable(bitmap))
            }
            // Outside BabyInfoCherryActivity no click listener is set here, so taps do nothing.
            if (itemView.context is BabyInfoCherryActivity) {
                this.imageView.setOnClickListener(this)
            }
        }
    }

    private fun loadThumbnail(adapter: BabyImageAdapter, simpleDraweeView: SimpleDraweeView, videoUrl: String) {
        // A frame the adapter already holds is reused. Only when it is null is a new one extracted
        // in the background.
        val bitmap = adapter.bitmap
        if (bitmap != null) {
            simpleDraweeView.setImageBitmap(bitmap)
        } else {
            ThreadUtils.runInBackground(ThumbnailLoader(videoUrl, adapter, simpleDraweeView))
        }
    }

    // grabs a frame of the video off the main thread, caches it and shows it
    private class ThumbnailLoader constructor(
        private val url: String,
        private val adapter: BabyImageAdapter,
        private val target: SimpleDraweeView
    ) : Runnable {

        override fun run() {
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            try {
                mediaMetadataRetriever = MediaMetadataRetriever()
                // The map form of setDataSource is what accepts a remote url. The map is empty, so
                // no extra headers are sent.
                mediaMetadataRetriever.setDataSource(this.url, HashMap())
                this.adapter.bitmap = mediaMetadataRetriever.getFrameAtTime()
                BitmapCache.getInstance().putBitmap(this.url, this.adapter.bitmap)
                // View updates must happen on the UI thread, not this background thread.
                ThreadUtils.runOnUiThread(object : Runnable {
                    override fun run() {
                        target.hierarchy.setPlaceholderImage(BitmapDrawable(adapter.bitmap))
                    }
                })
            } catch (e: Exception) {
                // Failures are only logged. The view keeps whatever image it had.
                e.printStackTrace()
            } finally {
                // The retriever is released on success and failure alike. It is null only if
                // construction threw.
                mediaMetadataRetriever?.release()
            }
        }
    }

    override fun onClick(view: View) {
        val cur = this.currentItem
        // Nothing happens unless a VideoItem has been bound.
        if (cur != null) {
            // The cast holds because the listener is only attached when the context is
            // BabyInfoCherryActivity.
            PlayCherryActivity.start(
                itemView.context as Activity,
                cur.videoUrl,
                ""
            )
        }
    }
}
