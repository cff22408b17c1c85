// Stand-in for the Agora RTC SDK's io.agora.rtc.video.VideoCanvas (Agora Video SDK 3.x, a native
// engine that can't run here): the view a user's video is rendered into.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    /** Uniformly scale the video until it fills the view; the overflow is cropped. */
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
