/*
 * Full-screen video player, opened through start with a url and a cover image extra. onCreate
 * finishes at once when the url is empty. Otherwise it binds a VideoTextureController to the
 * TextureView, shows the blurred cover and a progress bar, and hides the bar when buffering ends
 * or rendering starts. Playback follows the lifecycle: onResume reattaches the surface and starts,
 * onPause pauses, onDestroy releases.
 */
package com.drarivel.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;

import com.drarivel.chat.ui.widget.video.VideoScaleMode;
import com.drarivel.chat.ui.widget.video.VideoTextureController;
import com.drarivel.chat.utils.MediaUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class PlayCherryActivity extends BaseCherryActivity {

    private VideoTextureController player;
    private TextureView textureView;

    /**
     * Passes both values under the keys "url" and "cover" that onCreate reads back. A null cover
     * is carried as a null extra.
     */
    public static void start(Activity context, String url, String cover) {
        Intent intent = new Intent(context, PlayCherryActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("cover", cover);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String cover = getIntent().getStringExtra("cover");
        // An empty or null url ends the screen before setContentView, so no player is created on
        // that path.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_play);

        textureView = findViewById(R.id.video);
        player = new VideoTextureController(this, textureView);
        player.setScaleType(VideoScaleMode.FIT_CENTER);
        player.setSource(Uri.parse(url), true, true);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SimpleDraweeView coverIv = findViewById(R.id.cover);
        // Loads the cover with a box-blur postprocessor of radius 5.
        MediaUtils.loadImage(coverIv, cover, new com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(5));
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Shown from the start and hidden by the first onBufferingEnd or onRenderStart, so the
        // spinner covers the wait for the first frame.
        progressBar.setVisibility(View.VISIBLE);
        player.setListener(new VideoTextureController.PlaybackListener() {
            @Override
            public void onBufferingStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBufferingEnd() {
                progressBar.setVisibility(View.GONE);
            }

            // Playback errors and completion leave the UI as it is, including whatever state the
            // progress bar is in.
            @Override
            public void onPlaybackError(int what, int extra) {

            }

            @Override
            public void onRenderStart() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPlaybackCompleted() {

            }
        });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The null check covers the early-finish path in onCreate, where no player was built.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        player.pause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reattaches the surface before start, so playback resumes on the texture when the
        // activity returns to the foreground.
        player.attachSurface();
        player.start();
    }
}
