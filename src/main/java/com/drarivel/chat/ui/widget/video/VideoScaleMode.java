/*
 * Lists the scale modes a video view can use; a caller passes one to
 * VideoTextureController.setScaleType, as FakeVideoCherryActivity does with CENTER_CROP.
 */
package com.drarivel.chat.ui.widget.video;

/**
 * How a video is scaled inside its view; {@link ImageScaleMatrix#getMatrix} builds the matrix for each.
 */
public enum VideoScaleMode {
    NONE,
    FIT_XY,
    FIT_START,
    FIT_CENTER,
    FIT_END,
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    CENTER_TOP,
    CENTER,
    CENTER_BOTTOM,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM,
    LEFT_TOP_CROP,
    LEFT_CENTER_CROP,
    LEFT_BOTTOM_CROP,
    CENTER_TOP_CROP,
    CENTER_CROP,
    CENTER_BOTTOM_CROP,
    RIGHT_TOP_CROP,
    RIGHT_CENTER_CROP,
    RIGHT_BOTTOM_CROP,
    START_INSIDE,
    CENTER_INSIDE,
    END_INSIDE
}
