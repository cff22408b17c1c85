/*
 * Reads a media file's duration in whole seconds with MediaMetadataRetriever, returning 0 for an
 * empty path or any failure.
 */
package com.drarivel.chat.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.util.HashMap;

public class MediaDurationUtils {
    public static int getVideoDuration(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return 0;
        }
        int duration = 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            HashMap<String, String> headers = new HashMap<>();

            // An empty header map is passed alongside the path. The finally block releases the
            // retriever whether or not reading succeeds.
            retriever.setDataSource(videoPath, headers);
            // duration metadata is in milliseconds; returned in seconds
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        } catch (Exception ex) {
            // A missing duration makes parseInt throw, so that case also ends here and leaves the
            // result at 0. Integer division truncates, so 65432 ms gives 65.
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
        return duration;
    }
}
