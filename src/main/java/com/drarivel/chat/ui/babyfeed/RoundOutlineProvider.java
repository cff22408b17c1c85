/*
 * Clips a view to a rounded rectangle with the given corner radius, sized from the view's globally
 * visible area rather than its full bounds.
 */
package com.drarivel.chat.ui.babyfeed;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View 圆角设置
 *
 * 用法:setOutlineProvider(new RoundOutlineProvider(radius));
 */
public class RoundOutlineProvider extends ViewOutlineProvider {
    private float radius;
    int insetLeft = 0;
    int insetTop = 0;

    public RoundOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        //获得View的可见区域
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // 可见区域大小
        int selfWidth = rect.right - rect.left;
        int selfHeight = rect.bottom - rect.top;
        // Because the size comes from the visible rect, a partly off-screen view gets a smaller
        // outline. Each inset is taken off both sides: with width 100 and insetLeft 10, the
        // outline spans 10 to 90.
        Rect selfRect = new Rect(insetLeft, insetTop, selfWidth - insetLeft, selfHeight - insetTop);
        //设置圆角
        outline.setRoundRect(selfRect, radius);
    }

}
