/*
 * Mutable holder for a pixel width and height that ImageSizer computes and callers read back.
 */
package com.drarivel.chat.im.events;

public class ImageSize {
    private int width;
    private int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
