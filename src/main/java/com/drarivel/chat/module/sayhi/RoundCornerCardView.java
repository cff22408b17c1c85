/*
 * Card view whose corner radius follows its height, so it is drawn as a pill with fully round
 * ends.
 */
package com.drarivel.chat.module.sayhi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class RoundCornerCardView extends CardView {
    public RoundCornerCardView(Context context) {
        super(context);
    }

    public RoundCornerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // A zero height keeps the current radius; otherwise a height of 120 gives a radius of 60,
        // and 121 also gives 60 through the shift.
        if (height > 0) {
            //设置半径为高度的一半
            setRadius(height >> 1);
        }
    }
}
