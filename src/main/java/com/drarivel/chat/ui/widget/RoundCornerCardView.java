/*
 * Card view whose corner radius follows its measured height, so both ends become half circles.
 */
package com.drarivel.chat.ui.widget;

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
        //得到高度
        int height = getMeasuredHeight();
        // A zero height leaves the previous radius in place. Otherwise the shift halves the
        // height: 48 px gives 24, and odd heights round down.
        if (height > 0) {
            //圆角设为高度的一半, 两端成半圆
            setRadius(height >> 1);
        }
    }
}
