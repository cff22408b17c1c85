package com.drarivel.chat.module.sayhi;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public final class ScaleAnimations {

    /**
     * Starts the animation itself. The keyframes are spaced 300 ms apart over 1200 ms, and it
     * repeats forever, so the caller must cancel it.
     */
    public static final ObjectAnimator startPulse(View view) {
        PropertyValuesHolder animatorScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.1f, 1f, 0.95f, 1f);
        PropertyValuesHolder animatorScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.1f, 1f, 0.95f, 1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, animatorScaleX, animatorScaleY);
        animator.setDuration(1200L);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        return animator;
    }
}
