/*
 * Turns height changes of this layout into soft-keyboard shown and hidden callbacks for a window
 * that resizes when the keyboard opens. onSizeChanged compares the new and old heights against a
 * dimension threshold, updates keyboardShown and notifies the listener set through
 * setOnSoftInputListener. The listener may stay null, and the state is still tracked.
 */
package com.drarivel.chat.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.video.R;

public class ResizeFrameLayout extends FrameLayout {
    private int screenHeight;
    private int initialHeight;

    private OnSoftInputListener softInputListener;
    private boolean keyboardShown;

    public ResizeFrameLayout(Context context) {
        super(context);
        screenHeight = DisplayUtils.getScreenWidth(context);
        initialHeight = DisplayUtils.getScreenWidth(context);
    }

    public ResizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenHeight = DisplayUtils.getScreenWidth(context);
        initialHeight = DisplayUtils.getScreenWidth(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        int softInputHeight = getResources().getDimensionPixelSize(R.dimen.soft_input_hide_show_check);
        // 检查软键盘的出现或隐藏
        if (h + softInputHeight < oldH && (oldH-h) != Math.abs(screenHeight - initialHeight)) {
            if (softInputListener != null) {
                softInputListener.onSoftInputShown();
            }
            keyboardShown = true;
        } else if (h - softInputHeight > oldH && (h-oldH) != Math.abs(screenHeight - initialHeight)) { // 键盘收起
            // Hidden fires only after a recorded shown, so a first growth does not report a hide.
            // Changes within the threshold leave the state as it was.
            if (softInputListener != null && keyboardShown) {
                softInputListener.onSoftInputHidden();
            }
            keyboardShown = false;
        }

        // 调用父类的 onSizeChanged 方法
        super.onSizeChanged(w, h, oldW, oldH);
    }

    public void setOnSoftInputListener(OnSoftInputListener listener) {
        this.softInputListener = listener;
    }

    // 定义软键盘状态监听接口
    public interface OnSoftInputListener {
        void onSoftInputShown();

        void onSoftInputHidden();
    }

}
