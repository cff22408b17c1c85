/*
 * Text view that draws its own text, centred both ways. When selected, the text is filled with a
 * repeating left-to-right gradient across the view width; otherwise it uses a plain colour that
 * callers can change.
 */
package com.drarivel.chat.module.sayhi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GradientColorTextView extends AppCompatTextView {
    private LinearGradient shader;
    private Paint paint;
    private int width = 0;

    private int[] gradientColors = {
            Color.parseColor("#62FFD1"),
            Color.parseColor("#0B5AFF"),
            Color.parseColor("#4B26FF"),
            Color.parseColor("#D96CCE"),
            Color.parseColor("#FFD1E9")
    };

    private int unselectedColor = Color.parseColor("#CCFFFFFF");

    public GradientColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Baseline that centres the font's top-to-bottom box in the measured height; for example,
     * height 100, top -40 and bottom 10 give 50 + 25 - 10 = 65.
     */
    public float getBaseline(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // 获取高度
        int targetHeight = getMeasuredHeight();
        // 居中显示
        return targetHeight / 2f + (fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        width = getMeasuredWidth();
        paint = getPaint();
        String text = getText().toString();
        //获取内容的宽度
        float textWidth = paint.measureText(text);
        if (isSelected()) {
            // Paint keeps its colour's alpha under a shader, so opaque black leaves the gradient
            // fully opaque.
            paint.setColor(Color.BLACK);
            // Null positions spread the five colours evenly from x 0 to the view width.
            shader = new LinearGradient(0, 0, width, 0, gradientColors, null, Shader.TileMode.REPEAT);
            paint.setShader(shader);
        } else {
            paint.setShader(null);
            // unselectedColor is applied only when the view is not selected.
            paint.setColor(unselectedColor);
        }
        // super.onDraw is not called, so this is the only text drawn; the width is halved as an
        // integer, so 101 gives 50.
        canvas.drawText(text, getMeasuredWidth() / 2 - textWidth / 2, getBaseline(paint), paint);
    }

    /**
     * 设置未选中时的文字颜色
     */
    public void setUnselectedColor(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        invalidate();
    }

}
