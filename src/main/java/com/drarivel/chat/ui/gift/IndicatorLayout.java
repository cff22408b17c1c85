/*
 * Draws a row or column of page-indicator dots and marks the one matching the current page. The
 * constructor reads drawable, spacing and size from XML and builds one shared LayoutParams;
 * setCount rebuilds the dots, and selectIndex or a pager attached through attachToPager moves the
 * highlight. setCount leaves no dot selected, so callers follow it with selectIndex for the
 * starting page, since attaching a pager does not sync the current one.
 */
package com.drarivel.chat.ui.gift;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.drarivel.video.R;

public class IndicatorLayout extends LinearLayout {

    private Drawable indicatorDrawable;
    /**
     * Spacing and dot size in pixels; 10 px each unless the XML sets them.
     */
    private int spacing = 10;
    private int itemSize = 10;

    private LinearLayout.LayoutParams itemParams;

    public IndicatorLayout(Context context) {
        this(context, null);
    }

    public IndicatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 5 dp in pixels, for example 15 px at density 3, used only as the fallback when a present
        // dimension attribute cannot be read.
        int defaultSpacing = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShapeIndicator);

        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            // Attribute indices of ShapeIndicator: 0 item drawable, 1 spacing, 2 item size
            switch (attr) {
                case 0:
                    indicatorDrawable = typedArray.getDrawable(attr);
                    break;

                case 1:
                    spacing = (int) typedArray.getDimension(attr, defaultSpacing);
                    break;

                case 2:
                    itemSize = (int) typedArray.getDimension(attr, defaultSpacing);
                    break;

                default:
                    break;
            }
        }

        typedArray.recycle();

        // Without a drawable from XML, the bundled default drawable is used so the dots still
        // render.
        if (indicatorDrawable == null) {
            indicatorDrawable = getContext().getResources().getDrawable(R.drawable.selector_indicator);
        }

        itemParams = new LayoutParams(itemSize, itemSize);

        // Orientation is read once here, so the gap goes below each dot in a column or to its
        // right in a row; changing orientation later keeps the margin side chosen now.
        if (getOrientation() == LinearLayout.VERTICAL) {
            itemParams.bottomMargin = spacing;
        } else {
            itemParams.rightMargin = spacing;
        }
    }

    /**
     * Any index outside the children leaves every dot unselected.
     */
    private void setSelectedState(int select) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.setSelected(i == select);
        }
    }

    public IndicatorLayout setCount(int count) {
        removeAllViews();
        // A single page shows no dots at all; a count of 0 or less also leaves the layout empty.
        if (count == 1) return this;

        for (int i = 0; i < count; i++) {
            ImageView indicator = new ImageView(getContext());
            // Each dot gets its own Drawable from the shared constant state, because one Drawable
            // instance cannot serve as background for several views at once.
            indicator.setBackground(indicatorDrawable.getConstantState().newDrawable());
            indicator.setClickable(true);
            // All dots share itemParams, so size and margin are the same for each.
            addView(indicator, itemParams);
        }

        return this;
    }

    /**
     * A null pager throws. Only the listener's onPageSelected(int) changes the selection.
     */
    public void attachToPager(ViewPager viewPager) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager must not be null.");
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSelectedState(position);
            }
        });
    }

    public IndicatorLayout selectIndex(int index) {
        setSelectedState(index);
        return this;
    }
}
