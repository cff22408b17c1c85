/*
 * Fits an image's pixel size into a gallery box that is 75 to 200 dp per side, converted to
 * pixels. Whichever side is larger relative to the maximum picks the branch. That side is shrunk
 * to the maximum when it reaches it, and the other side follows proportionally. Integer division
 * truncates each derived side.
 */
package com.drarivel.chat.im.events;

import com.drarivel.chat.utils.DisplayUtils;

public class ImageSizer {
    public static ImageSize computeImageSize(int width, int height) {
        ImageSize size = new ImageSize();
        //画廊图片最大宽度
        int maxWidthGallery = DisplayUtils.dpToPx(200);
        //画廊图片最大高度
        int maxHeightGallery = DisplayUtils.dpToPx(200);
        //画廊图片最小宽度
        int minWidthGallery = DisplayUtils.dpToPx(75);
        //画廊图片最小高度
        int minHeightGallery = DisplayUtils.dpToPx(75);

        int layoutWidth = 0;
        int layoutHeight = 0;
        // The sides are compared as fractions of the box. With a 400 px maximum, 800x200 gives
        // 2 > 0.5 and is sized by width to 400x100; 300x50 also takes the width branch.
        if ((float) width / maxWidthGallery > (float) height / maxHeightGallery) {
            if (width >= maxWidthGallery) {
                //宽度超出时按最大宽度等比缩放
                layoutWidth = maxWidthGallery;
                layoutHeight = height * maxWidthGallery / width;
            } else {
                layoutWidth = width;
                layoutHeight = height;
            }
            // A short side below the minimum is raised to it, and the long side grows with it up
            // to the cap. With 400 and 150 px bounds, 300x50 becomes 400x150. A zero height
            // reaches the division here and throws ArithmeticException.
            if (height < minHeightGallery) {
                layoutHeight = minHeightGallery;
                layoutWidth = width * minHeightGallery / height;
                if (layoutWidth > maxWidthGallery) {
                    layoutWidth = maxWidthGallery;
                }
            }
        } else {
            if (height >= maxHeightGallery) {
                //高度超出时按最大高度等比缩放
                layoutHeight = maxHeightGallery;
                layoutWidth = width * maxHeightGallery / height;
            } else {
                layoutHeight = height;
                layoutWidth = width;
            }
            if (width < minWidthGallery) {
                layoutWidth = minWidthGallery;
                layoutHeight = height * minWidthGallery / width;
                if (layoutHeight > maxHeightGallery) {
                    layoutHeight = maxHeightGallery;
                }
            }
        }
        size.setWidth(layoutWidth);
        size.setHeight(layoutHeight);
        return size;
    }
}
