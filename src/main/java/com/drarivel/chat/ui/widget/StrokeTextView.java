/*
 * Draws text with an outline: a stroked pass in the stroke color, then a filled pass in the text
 * color, both painted straight onto the canvas. Stroke settings come from XML attributes or from
 * setStroke. During onDraw, freezePadding sets a drawing flag that pins the compound paddings to
 * their starting values and turns invalidate, postInvalidate and requestLayout into no-ops. This
 * keeps the temporary color, shadow and drawable changes made while drawing from scheduling
 * another draw or layout. unfreezePadding clears the flag at the end.
 */
package com.drarivel.chat.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.drarivel.video.R;

public class StrokeTextView extends AppCompatTextView {

    private float strokeWidth;
    /**
     * Boxed so that null can mean no stroke. onDraw then skips the manual passes and lets the
     * parent paint the text normally.
     */
    private Integer strokeColor;
    private Join strokeJoin;
    private float strokeMiter;

    /**
     * Stored in left, right, top, bottom order. It is read only while drawing is true, and only
     * freezePadding sets that flag, after filling this array, so the getters never see it null.
     */
    private int[] savedPaddings;
    private boolean drawing = false;

    public StrokeTextView(final Context context) {
        super(context);
        loadAttributes(null);
    }

    public StrokeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public StrokeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    /**
     * Only stores the values, and nothing is redrawn until the next draw.
     */
    public void setStroke(final float width, final int color, final Join join, final float miter) {
        this.strokeWidth = width;
        this.strokeColor = color;
        this.strokeJoin = join;
        this.strokeMiter = miter;
    }

    public void loadAttributes(final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                    R.styleable.StrokeTextView);
            // attribute indices: 0 stroke color, 1 join style, 2 miter, 3 width
            if (styledAttrs.hasValue(0)) {
                // Stroke settings apply only when a stroke color is given. Width defaults to 1 px
                // and miter to 10, and both pixel sizes come back as whole numbers. Join value 1
                // maps to bevel, 2 to round, and any other value to miter.
                final float width = styledAttrs.getDimensionPixelSize(3, 1);
                final int color = styledAttrs.getColor(0, Color.BLACK);
                final float miter = styledAttrs.getDimensionPixelSize(2, 10);
                final Join join;
                switch (styledAttrs.getInt(1, 0)) {
                    case 1:
                        join = Paint.Join.BEVEL;
                        break;
                    case 2:
                        join = Paint.Join.ROUND;
                        break;
                    case 0:
                    default:
                        join = Paint.Join.MITER;
                        break;
                }
                setStroke(width, color, join, miter);
            }
            // Recycles the TypedArray whether or not a stroke color was found.
            styledAttrs.recycle();
        }
    }

    public void freezePadding() {
        // Padding is captured before onDraw removes the compound drawables, so the text keeps the
        // offsets it had with them in place.
        savedPaddings = new int[]{
                getCompoundPaddingLeft(),
                getCompoundPaddingRight(),
                getCompoundPaddingTop(),
                getCompoundPaddingBottom()};
        drawing = true;
    }

    public void unfreezePadding() {
        drawing = false;
    }

    @Override
    public int getCompoundPaddingBottom() {
        return !drawing ? super.getCompoundPaddingBottom() : savedPaddings[3];
    }

    @Override
    public int getCompoundPaddingLeft() {
        return !drawing ? super.getCompoundPaddingLeft() : savedPaddings[0];
    }

    @Override
    public int getCompoundPaddingRight() {
        return !drawing ? super.getCompoundPaddingRight() : savedPaddings[1];
    }

    @Override
    public int getCompoundPaddingTop() {
        return !drawing ? super.getCompoundPaddingTop() : savedPaddings[2];
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    public void invalidate(final int l, final int t, final int r, final int b) {
        if (!drawing) {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(final Rect rect) {
        if (!drawing) {
            super.invalidate(rect);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        freezePadding();

        // The drawables are saved so they can be put back afterwards. While they are cleared, the
        // frozen paddings stop the text from shifting.
        final Drawable[] drawables = getCompoundDrawables();
        final int normalColor = getCurrentTextColor();

        setCompoundDrawables(null, null, null, null);
        setShadowLayer(0, 0, 0, 0);

        setTextColor(normalColor);
        if (strokeColor != null) {
            final TextPaint textPaint = getPaint();
            textPaint.setStyle(Style.STROKE);
            textPaint.setStrokeJoin(strokeJoin);
            textPaint.setStrokeMiter(strokeMiter);
            textPaint.setColor(strokeColor);
            textPaint.setStrokeWidth(strokeWidth);
            final String text = getText().toString();
            // x centers the text across the full view width: a width of 200 and text 80 wide give
            // 60. y is the view's baseline. Both passes share this position, so the fill sits
            // inside the outline.
            canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2,
                    getBaseline(), textPaint);
            // Style and color are returned to fill and the text color, because the parent draws
            // with this same paint afterwards.
            textPaint.setStyle(Style.FILL);
            textPaint.setColor(normalColor);
            canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2,
                    getBaseline(), textPaint);
        }

        if (drawables != null) {
            // Restored with intrinsic bounds, so each drawable takes its intrinsic size rather
            // than any bounds it had before.
            setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2],
                    drawables[3]);
        }

        // The parent paints the compound drawables, and the text itself when no stroke was drawn.
        setTextColor(strokeColor != null ? Color.TRANSPARENT : normalColor);
        super.onDraw(canvas);
        // The real color is restored after the parent draw so callers read it back unchanged. The
        // drawing flag keeps these setters from triggering a redraw.
        setTextColor(normalColor);

        unfreezePadding();
    }

    @Override
    public void postInvalidate() {
        if (!drawing) {
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(final int l, final int t, final int r, final int b) {
        if (!drawing) {
            super.postInvalidate(l, t, r, b);
        }
    }

    @Override
    public void requestLayout() {
        if (!drawing) {
            super.requestLayout();
        }
    }
}
