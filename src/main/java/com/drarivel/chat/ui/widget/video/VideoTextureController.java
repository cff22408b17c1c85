/*
 * Plays one video with a MediaPlayer into a TextureView's surface and scales it by a
 * VideoScaleMode. setSource must come first: it registers for surface events, creates the player,
 * prepares it asynchronously and sets initialized. Until then start, pause, attachSurface and
 * release return at once. When preparation ends, onPrepared posts a transform update to the view
 * and starts playback if autoPlay was set or if start came too early, which playPending records.
 * Player info, completion and error callbacks go to the optional PlaybackListener.
 */
package com.drarivel.chat.ui.widget.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Manages the attach of the surface and the playback of a video shown on a {@link TextureView}.
 */

public class VideoTextureController implements
        TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * True from setSource until release; it gates every public control method and updateTransform.
     */
    private boolean initialized;
    /**
     * Set only in onPrepared; a start call before then just records playPending.
     */
    private boolean prepared;
    private boolean autoPlay;
    private boolean looping;
    private boolean playPending;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Texture kept across attaches so attachSurface can hand it back to the view after the view
     * has lost it.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private PlaybackListener listener;
    /**
     * Read only when onPrepared computes the transform, so a change applies from the next prepared
     * source.
     */
    private VideoScaleMode scaleType = VideoScaleMode.CENTER;

    private final TextureView textureView;

    public VideoTextureController(Context context, TextureView textureView) {
        this.context = context;
        this.textureView = textureView;
    }

    private void updateTransform(int videoWidth, int videoHeight) {
        // If the sources have been set, we scale the video according the scale type
        if (!initialized) {
            return;
        }
        Size viewSize = new Size(textureView.getWidth(), textureView.getHeight());
        Size videoSize = new Size(videoWidth, videoHeight);
        Matrix matrix = new ImageScaleMatrix(viewSize, videoSize).getMatrix(scaleType);
        if (matrix != null) {
            textureView.setTransform(matrix);
        }
    }

    /**
     * An existing player is kept, so a new URI takes effect only after release has cleared it.
     */
    private void openSource(Uri videoUri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(context, videoUri);
            } catch (IOException e) {
                // A source that can't be read ends here: the player is dropped and the listener told.
                mediaPlayer.release();
                mediaPlayer = null;
                onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return;
            }
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // prepareAsync returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        }
    }

    public void setSource(Uri videoUri, boolean autoPlay, boolean looping) {
        this.autoPlay = autoPlay;
        this.looping = looping;
        // onSurfaceTextureAvailable is where the player first gets a surface and its looping flag.
        textureView.setSurfaceTextureListener(this);
        openSource(videoUri);
        // Set even if openSource failed, so the control methods then run but find no player.
        initialized = true;
    }

    public void setScaleType(VideoScaleMode scaleType) {
        this.scaleType = scaleType;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    public void mute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    /**
     * Stops and frees the player and resets every flag so setSource can open a new source; the
     * listener, scale mode, saved texture and last Surface are kept.
     */
    public void release() {
        if (!initialized) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        autoPlay = false;
        looping = false;
        initialized = false;
        playPending = false;
    }

    public void attachSurface() {
        if (!initialized) {
            return;
        }
        if (surfaceTexture == null) {
            surfaceTexture = textureView.getSurfaceTexture();
        }
        // A view with no texture of its own gets back the saved one, so the same texture is reused
        // rather than a new one being created.
        if ((surfaceTexture != null) && (textureView.getSurfaceTexture() == null)) {
            textureView.setSurfaceTexture(surfaceTexture);
        }
        if ((mediaPlayer != null) && (surfaceTexture != null)) {
            // The surface an earlier attach made is released once the player has the new one.
            Surface previous = surface;
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            if (previous != null) {
                previous.release();
            }
        }
    }

    public void start() {
        // If the sources have been set but not prepared, set a pending flag, starts later onPrepared
        if (!initialized) {
            return;
        }
        // Does nothing while playing; before preparation it records the request, and onPrepared
        // then calls start again.
        if ((mediaPlayer != null) && !mediaPlayer.isPlaying()) {
            if (prepared) {
                mediaPlayer.start();
                playPending = false;
            } else {
                playPending = true;
            }
        }
    }

    public void pause() {
        // If the sources have been set but it is not started, with a pending flag, we clear the flag.
        if (!initialized) {
            return;
        }
        if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Clearing the flag even when nothing was playing cancels a start that was requested
        // before preparation.
        playPending = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onPlaybackError(what, extra);
        }
        // For errors from the player itself, returning false makes MediaPlayer call onCompletion
        // next, so the listener also gets onPlaybackCompleted.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start, buffering end and the first rendered frame are forwarded; other
        // info codes are ignored.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (listener != null) {
                    listener.onBufferingStart();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (listener != null) {
                    listener.onBufferingEnd();
                }
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                if (listener != null) {
                    listener.onRenderStart();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (mp == null) {
            return;
        }
        // An IllegalStateException from the player is swallowed; the remaining steps are skipped
        // and prepared may stay false.
        try {
            final int videoWidth = mp.getVideoWidth();
            final int videoHeight = mp.getVideoHeight();
            // Posting runs updateTransform on the view's UI thread, with the view's size at that
            // moment and the video size read here.
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    updateTransform(videoWidth, videoHeight);
                }
            });
            if (autoPlay) {
                mp.start();
            }
            prepared = true;
            // start() skips the call when autoPlay has already begun playback.
            if (playPending) {
                start();
            }
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        if (mediaPlayer != null) {
            // Looping is applied only here, so it takes effect only if the player exists when the
            // texture becomes available.
            mediaPlayer.setSurface(new Surface(surface));
            mediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the texture, which lets attachSurface
        // reuse it.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Playback event callbacks; the controller skips each call while no listener is set.
     */
    public interface PlaybackListener {
        void onPlaybackCompleted();

        void onPlaybackError(int what, int extra);

        void onRenderStart();

        void onBufferingEnd();

        void onBufferingStart();
    }
}
