package com.drarivel.chat.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.o0.o.a;
import com.facebook.o0.o.b_2;

import java.util.HashMap;

public class MediaUtils {
    /**
     * Returns null for an empty URL or on any failure. The retriever is released in every case.
     */
    public static Bitmap getVideoFrame(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        Bitmap bitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            // The empty header map selects the setDataSource overload that accepts a URL string.
            HashMap<String, String> headers = new HashMap<>();
            retriever.setDataSource(videoUrl, headers);
            // With no time given, the retriever picks which frame to return.
            bitmap = retriever.getFrameAtTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (retriever != null) {
                retriever.release();
            }
        }
        return bitmap;
    }

    public static void loadImage(SimpleDraweeView draweeView, String imageUrl, a listener) {
        // A null URL leaves the view unchanged. An empty string is not filtered here.
        if (imageUrl == null) {
            return;
        }
        com.facebook.o0.o.c_2 request = com.facebook.o0.o.c_2.b(Uri.parse(imageUrl));
        request.a(listener);
        b_2 bitmapRequest = request.a();
        com.facebook.m0.d.b_2 draweeController = com.facebook.m0.b.a.c_2.c();
        draweeController.b(bitmapRequest);
        draweeController.a_5(draweeView.getController());
        draweeView.setController(
                (com.facebook.m0.b.a.d_2) ((com.facebook.m0.b.a.e_2) draweeController).a());
    }
}
