/*
 * Plays the bundled ringtone in a loop on the ring audio stream. The constructor loads and
 * prepares the raw resource, and start() plays it. stop() halts it and prepares it again so a
 * later start() works. release() frees the player, after which every method does nothing.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.drarivel.video.R;

import java.io.IOException;

public class RingtonePlayer {
    private MediaPlayer player;
    private Context context;

    public RingtonePlayer(Context context) {
        player = new MediaPlayer();
        this.context = context;
        player.setAudioStreamType(AudioManager.STREAM_RING);
        this.player.setLooping(true);
        loadRingtone(R.raw.ringtone);
    }

    private void loadRingtone(int resId) {
        if (context == null || player == null) {
            return;
        }
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            if (afd == null || player == null) {
                return;
            }

            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource holds it. prepare() then loads
            // synchronously, and an IOException only logs, leaving the player unprepared.
            afd.close();
            player.prepare();
        } catch (IOException ex) {
            Logger.logException("RingtonePlayer", "create failed:", ex);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void start() {
        if (player == null) {
            return;
        }
        player.start();
    }

    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
        // A stopped player starts again only once prepared again.
        try {
            player.prepare();
        } catch (IOException ex) {
            Logger.logException("RingtonePlayer", "prepare failed:", ex);
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        player.release();
        // Nulling the field is what makes the other methods' null checks turn later calls into
        // no-ops.
        player = null;
    }
}
