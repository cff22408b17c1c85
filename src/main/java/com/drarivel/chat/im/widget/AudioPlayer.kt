/*
 * Holds one lazily created MediaPlayer that every voice clip reuses, so starting a clip cuts off
 * the previous one. play resets and refills the player, stop only resets it, and release drops it
 * so the next play builds a new one.
 */
package com.drarivel.chat.im.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays the voice bubbles of the chat, one clip at a time.
 */
object AudioPlayer {

    private var player: MediaPlayer? = null

    /**
     * Starts [url] once it is prepared. [listener] is called at the end of the clip, and also
     * when the clip cannot be played (MediaPlayer calls it after an unhandled error).
     */
    fun play(context: Context, url: String, listener: MediaPlayer.OnCompletionListener) {
        val mediaPlayer = player ?: MediaPlayer().also { player = it }
        // reset puts the reused player back in its idle state, which setDataSource requires, and
        // stops any clip still playing.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url))
            mediaPlayer.setOnCompletionListener(listener)
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onCompletion(mediaPlayer)
        }
    }

    /** Stops the clip that plays; the player is kept for the next one. */
    fun stop() {
        player?.reset()
    }

    /** Frees the player. */
    fun release() {
        player?.release()
        player = null
    }
}
