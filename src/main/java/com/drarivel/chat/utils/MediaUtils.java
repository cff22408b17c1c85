/*
 * Offers two media helpers. One grabs a single frame from a video source with
 * MediaMetadataRetriever. The other points a Fresco SimpleDraweeView at an image URL, with an
 * optional Postprocessor on the request. The frame grab is synchronous, while image loading is
 * handed to Fresco's controller.
 */
package com.drarivel.chat.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

import java.util.HashMap;

public class MediaUtils {
    /**
     * Returns null for an empty URL, or when setting the source or grabbing the frame throws. The
     * retriever is released in every case.
     */
    public static Bitmap getVideoFrame(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        Bitmap bitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            HashMap<String, String> headers = new HashMap<>();
            retriever.setDataSource(videoUrl, headers);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    // release() declares IOException since API 29
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static void loadImage(SimpleDraweeView draweeView, String imageUrl, Postprocessor postprocessor) {
        if (imageUrl == null) {
            return;
        }
        // The postprocessor is attached to the request itself, so Fresco applies it to the decoded
        // image before display.
        com.facebook.imagepipeline.request.ImageRequestBuilder requestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl));
        requestBuilder.setPostprocessor(postprocessor);
        ImageRequest bitmapRequest = requestBuilder.build();
        com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(bitmapRequest);
        // Handing over the view's current controller lets Fresco reuse it instead of building a
        // new one for each load.
        controllerBuilder.setOldController(draweeView.getController());
        draweeView.setController(controllerBuilder.build());
    }
}
