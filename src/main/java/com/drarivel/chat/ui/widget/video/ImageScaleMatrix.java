/*
 * Builds Android Matrix transforms for a TextureView, which first stretches its content to fill
 * the whole view, so every scale here is relative to that stretched image rather than to the
 * source pixels. getMatrix maps a VideoScaleMode to one helper family. scaleToPivot places the
 * image at its native size, fitToPivot fits it while keeping its aspect ratio, and cropToPivot
 * fills the view while keeping its aspect ratio and cuts off the overflow. The inside modes choose
 * between native size and fit. Every helper ends in scaleAroundPivot, which turns an Alignment
 * into the fixed point of the scale in view coordinates.
 */
package com.drarivel.chat.ui.widget.video;

import android.graphics.Matrix;
import android.util.Size;

/**
 * Creates {@link Matrix} which scales an image inside a view by different {@link VideoScaleMode} enum constants.
 */
public class ImageScaleMatrix {

    /**
     * View and image sizes in pixels; each width and height is a divisor somewhere below, so all
     * four must be nonzero or the float scales become infinite or NaN.
     */
    private Size viewSize;
    private Size imageSize;

    public ImageScaleMatrix(Size viewSize, Size imageSize) {
        this.viewSize = viewSize;
        this.imageSize = imageSize;
    }

    private Matrix fitXYMatrix() {
        // A unit scale keeps the view's own stretch, so the image fills the view exactly and its
        // aspect ratio is ignored.
        return scaleAroundPivot(1f, 1f, Alignment.LEFT_TOP);
    }

    private Matrix noneMatrix() {
        // Undoes the stretch: a 540x960 image in a 1080x1920 view gets scales 0.5 and 0.5, so it
        // shows at its own pixel size in the top-left corner.
        float scaleWidth = (float) imageSize.getWidth() / viewSize.getWidth();
        float scaleHeight = (float) imageSize.getHeight() / viewSize.getHeight();
        return scaleAroundPivot(scaleWidth, scaleHeight, Alignment.LEFT_TOP);
    }

    private Matrix startInsideMatrix() {
        // An image no larger than the view in both dimensions stays at native size in the start
        // corner; any larger image is shrunk by fitStartMatrix.
        if (imageSize.getWidth() <= viewSize.getWidth() && imageSize.getHeight() <= viewSize.getHeight()) {
            return scaleToPivot(Alignment.LEFT_TOP);
        }
        return fitStartMatrix();
    }

    private Matrix centerInsideMatrix() {
        if (imageSize.getWidth() <= viewSize.getWidth() && imageSize.getHeight() <= viewSize.getHeight()) {
            return scaleToPivot(Alignment.CENTER);
        }
        return fitCenterMatrix();
    }

    private Matrix endInsideMatrix() {
        if (imageSize.getWidth() <= viewSize.getWidth() && imageSize.getHeight() <= viewSize.getHeight()) {
            return scaleToPivot(Alignment.RIGHT_BOTTOM);
        }
        return fitEndMatrix();
    }

    private Matrix fitStartMatrix() {
        return fitToPivot(Alignment.LEFT_TOP);
    }

    private Matrix fitCenterMatrix() {
        return fitToPivot(Alignment.CENTER);
    }

    private Matrix fitEndMatrix() {
        return fitToPivot(Alignment.RIGHT_BOTTOM);
    }

    /**
     * Same unstretching as noneMatrix, with the image pinned to the given alignment; RIGHT_BOTTOM,
     * for example, keeps the image's bottom-right corner on the view's bottom-right corner.
     */
    private Matrix scaleToPivot(Alignment pivotPoint) {
        float scaleWidth = (float) imageSize.getWidth() / viewSize.getWidth();
        float scaleHeight = (float) imageSize.getHeight() / viewSize.getHeight();
        return scaleAroundPivot(scaleWidth, scaleHeight, pivotPoint);
    }

    private Matrix cropToPivot(Alignment pivotPoint) {
        // Worked example, a 1920x1080 image in a 1080x1920 view: the stretch factors are 0.5625
        // and about 1.778, and the larger is kept. The width scale becomes about 3.16 and the
        // height scale 1, so the image keeps its aspect ratio, covers the whole view and its
        // overflow is clipped.
        float initScaleWidth = (float) viewSize.getWidth() / imageSize.getWidth();
        float initScaleHeight = (float) viewSize.getHeight() / imageSize.getHeight();
        float compensateFactor = Math.max(initScaleWidth, initScaleHeight);
        float scaleWidth = compensateFactor / initScaleWidth;
        float scaleHeight = compensateFactor / initScaleHeight;
        return scaleAroundPivot(scaleWidth, scaleHeight, pivotPoint);
    }

    private Matrix fitToPivot(Alignment pivotPoint) {
        // Keeps the smaller stretch factor instead: the same 1920x1080 image in a 1080x1920 view
        // gets scales 1 and about 0.316, so the whole image shows at 1080x607 with empty bands
        // above and below.
        float initScaleWidth = (float) viewSize.getWidth() / imageSize.getWidth();
        float initScaleHeight = (float) viewSize.getHeight() / imageSize.getHeight();
        float compensateFactor = Math.min(initScaleWidth, initScaleHeight);
        float scaleWidth = compensateFactor / initScaleWidth;
        float scaleHeight = compensateFactor / initScaleHeight;
        return scaleAroundPivot(scaleWidth, scaleHeight, pivotPoint);
    }

    private Matrix scaleAroundPivot(float scaleWidth, float scaleHeight, Alignment pivotPoint) {
        // Each alignment becomes a pivot at 0, half or the full view width and height. The pivot
        // is the one point the scale leaves in place, which is what anchors the image to that edge
        // or corner.
        switch (pivotPoint) {
            case LEFT_TOP:
                return createScaleMatrix(scaleWidth, scaleHeight, 0f, 0f);
            case LEFT_CENTER:
                return createScaleMatrix(scaleWidth, scaleHeight, 0f, viewSize.getHeight() / 2f);
            case LEFT_BOTTOM:
                return createScaleMatrix(scaleWidth, scaleHeight, 0f, viewSize.getHeight());
            case CENTER_TOP:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth() / 2f, 0f);
            case CENTER:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth() / 2f, viewSize.getHeight() / 2f);
            case CENTER_BOTTOM:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth() / 2f, viewSize.getHeight());
            case RIGHT_TOP:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth(), 0f);
            case RIGHT_CENTER:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth(), viewSize.getHeight() / 2f);
            case RIGHT_BOTTOM:
                return createScaleMatrix(scaleWidth, scaleHeight, viewSize.getWidth(), viewSize.getHeight());
            default:
                throw new IllegalArgumentException("Illegal PivotPoint");
        }
    }

    private Matrix createScaleMatrix(float scaleWidth, float scaleHeight, float px, float py) {
        Matrix matrix = new Matrix();
        // setScale replaces the new matrix's contents with a pure scale about (px, py).
        matrix.setScale(scaleWidth, scaleHeight, px, py);
        return matrix;
    }

    /**
     * Returns the {@link Matrix} corresponding to the {@link VideoScaleMode} used for scaling the image drawn
     * with that {@link VideoScaleMode}. See {@link VideoScaleMode} documentation for details.
     *
     * @param scaleMode needed to get the corresponding matrix.
     */
    public Matrix getMatrix(VideoScaleMode scaleMode) {
        // A null scaleMode throws NullPointerException at this switch; a constant without a case
        // returns null, and VideoTextureController then keeps the current transform.
        switch (scaleMode) {
            case NONE:
                return noneMatrix();
            case FIT_XY:
                return fitXYMatrix();
            case FIT_START:
                return fitStartMatrix();
            case FIT_CENTER:
                return fitCenterMatrix();
            case FIT_END:
                return fitEndMatrix();
            case LEFT_TOP:
                return scaleToPivot(Alignment.LEFT_TOP);
            case LEFT_CENTER:
                return scaleToPivot(Alignment.LEFT_CENTER);
            case LEFT_BOTTOM:
                return scaleToPivot(Alignment.LEFT_BOTTOM);
            case CENTER_TOP:
                return scaleToPivot(Alignment.CENTER_TOP);
            case CENTER:
                return scaleToPivot(Alignment.CENTER);
            case CENTER_BOTTOM:
                return scaleToPivot(Alignment.CENTER_BOTTOM);
            case RIGHT_TOP:
                return scaleToPivot(Alignment.RIGHT_TOP);
            case RIGHT_CENTER:
                return scaleToPivot(Alignment.RIGHT_CENTER);
            case RIGHT_BOTTOM:
                return scaleToPivot(Alignment.RIGHT_BOTTOM);
            case LEFT_TOP_CROP:
                return cropToPivot(Alignment.LEFT_TOP);
            case LEFT_CENTER_CROP:
                return cropToPivot(Alignment.LEFT_CENTER);
            case LEFT_BOTTOM_CROP:
                return cropToPivot(Alignment.LEFT_BOTTOM);
            case CENTER_TOP_CROP:
                return cropToPivot(Alignment.CENTER_TOP);
            case CENTER_CROP:
                return cropToPivot(Alignment.CENTER);
            case CENTER_BOTTOM_CROP:
                return cropToPivot(Alignment.CENTER_BOTTOM);
            case RIGHT_TOP_CROP:
                return cropToPivot(Alignment.RIGHT_TOP);
            case RIGHT_CENTER_CROP:
                return cropToPivot(Alignment.RIGHT_CENTER);
            case RIGHT_BOTTOM_CROP:
                return cropToPivot(Alignment.RIGHT_BOTTOM);
            case START_INSIDE:
                return startInsideMatrix();
            case CENTER_INSIDE:
                return centerInsideMatrix();
            case END_INSIDE:
                return endInsideMatrix();
            default:
                return null;
        }
    }
}
