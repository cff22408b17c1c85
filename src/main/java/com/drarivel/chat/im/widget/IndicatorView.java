/*
 * Draws a row of round page dots, one per page, with the current page's dot in a separate color.
 * The colors, the dot size in dp and the alignment come from the IndicatorView styleable
 * attributes. onDraw paints every dot itself; each dot is one size wide, with a gap of one size
 * between dots. The pager code calls setIndicatorCount once and setCurrentIndicator on every page
 * change, and the latter redraws by posting a Handler message instead of invalidating directly.
 */
package com.drarivel.chat.im.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarivel.video.R;

public class IndicatorView extends LinearLayout {
    private int normalColor;
    private int selectedColor;
    private int indicatorSize;
    private int layoutDirection;
    private int indicatorCount;
    private int currentIndex;
    /**
     * The Handler is created on the constructing thread's looper. A message with what equal to 18
     * makes it call invalidate.
     */
    private Handler handler;

    public IndicatorView(Context context) {
        super(context);
        normalColor = Color.rgb(0, 0, 0);
        selectedColor = Color.rgb(0, 0, 0);
        indicatorSize = 0;
        layoutDirection = 0;
        indicatorCount = 0;
        currentIndex = 0;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 18) {
                    invalidate();
                }
            }
        };
        // A LinearLayout skips onDraw unless told otherwise, and the dots are drawn there.
        setWillNotDraw(false);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalColor = Color.rgb(0, 0, 0);
        selectedColor = Color.rgb(0, 0, 0);
        indicatorSize = 0;
        layoutDirection = 0;
        indicatorCount = 0;
        currentIndex = 0;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 18) {
                    invalidate();
                }
            }
        };
        // A LinearLayout skips onDraw unless told otherwise, and the dots are drawn there.
        setWillNotDraw(false);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.IndicatorView);
            // The attributes are read by position: 0 is the alignment, 1 the normal color, 2 the
            // selected color and 3 the dot size in dp.
            normalColor = ta.getColor(1, Color.rgb(0, 0, 0));
            selectedColor = ta.getColor(2, Color.rgb(0, 0, 0));
            indicatorSize = dpToPx(context, ta.getInt(3, 0));
            layoutDirection = ta.getInt(0, 0);
            // After recycle the TypedArray must not be used again.
            ta.recycle();
        }
    }

    public int dpToPx(Context context, int dpVal) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 5 dp at density
        // 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
        return (int) ((dpVal * context.getApplicationContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Paint paint = new Paint();
        // offset is the full row width: count dots plus count-1 gaps, each indicatorSize wide. For
        // example, 3 dots of 10 px give 10*(6-1) = 50 px.
        int offset = indicatorSize * ((indicatorCount * 2) - 1);
        paint.setAntiAlias(true);
        if (indicatorCount > 0) {
            for (int i = 0; i < indicatorCount; i++) {
                paint.setColor(i == currentIndex ? selectedColor : normalColor);
                int left = ((width - offset) / 2) + ((i * 2) * indicatorSize);
                // A value of 0 centers the row, 1 aligns it left and 2 aligns it right; any other
                // value keeps the centered position computed above. With width 200 and offset 50,
                // dot 1 starts at 95 when centered and at 170 when right-aligned.
                switch (layoutDirection) {
                    case 0:
                        left = ((i * 2) * indicatorSize) + ((width - offset) / 2);
                        break;
                    case 1:
                        left = (i * 2) * indicatorSize;
                        break;
                    case 2:
                        left = (width - offset) + ((i * 2) * indicatorSize);
                        break;
                }
                // Each dot is centered vertically in the view.
                int top = (height - indicatorSize) / 2;
                canvas.drawOval(new RectF(left, top, left + indicatorSize, top + indicatorSize), paint);
            }
        }
    }

    public void setCurrentIndicator(int index) {
        currentIndex = index;
        // This only stores the index and queues a redraw. An index outside 0..count-1 leaves every
        // dot in the normal color.
        handler.sendEmptyMessage(18);
    }

    /**
     * No redraw is requested here. setupViewPager calls setCurrentIndicator right after this, and
     * that call redraws.
     */
    public void setIndicatorCount(int count) {
        indicatorCount = count;
    }
}
