/*
 * Shows an avatar URL in a Fresco drawee view at a fixed resize size given once to the
 * constructor. Its builders are created on first use and kept, so a single loader serves many
 * views. Each later call only swaps the URI, adds a placeholder if the view lacks one, and
 * attaches a fresh controller.
 */
package com.drarivel.chat.module.sayhi;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class AvatarLoader {
    private final int width;
    private final int height;
    private ImageRequestBuilder requestBuilder;
    private PipelineDraweeControllerBuilder controllerBuilder;

    public AvatarLoader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void load(SimpleDraweeView target, String url) {
        // A null view or a null or empty URL returns at once and leaves the view showing whatever
        // it had.
        if (target == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (requestBuilder == null) {
            requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            ResizeOptions resizeOptions = new ResizeOptions(width, height);
            requestBuilder.setResizeOptions(resizeOptions);
            requestBuilder.setProgressiveRenderingEnabled(true);
        }
        if (controllerBuilder == null) {
            controllerBuilder = Fresco.newDraweeControllerBuilder();
        }
        // The shared controller builder is pointed at this URL on every call, so each built
        // controller loads only the current view's image.
        controllerBuilder.setUri(Uri.parse(url));
        if (!target.getHierarchy().hasPlaceholderImage()) {
            target.getHierarchy().setPlaceholderImage(SayHiUtils.getPlaceholderRes());
        }
        target.setController(controllerBuilder.build());
    }
}
