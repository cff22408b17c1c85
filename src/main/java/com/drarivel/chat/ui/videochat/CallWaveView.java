/*
 * Draws expanding, fading white rings centred in the view. Three WaveRing objects each drive a
 * repeating five-second ValueAnimator, started a third of a cycle apart. onDraw reads each ring's
 * current progress to set the size and fade of its circle. Only the undelayed ring invalidates the
 * view, and its per-frame updates redraw all three. Rings start when the view becomes visible and
 * are cancelled when it is hidden.
 */
package com.drarivel.chat.ui.videochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频拨号界面的波纹效果
 *
 */

public class CallWaveView extends View {

    private Paint paint;
    private List<WaveRing> waves;

    public CallWaveView(Context context) {
        super(context);
        setupPaintAndWaves();
    }

    public CallWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaintAndWaves();
    }

    public CallWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaintAndWaves();
    }

    @TargetApi(21)
    public CallWaveView(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupPaintAndWaves();
    }

    private void setupPaintAndWaves() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.WHITE);

        waves = new ArrayList<>();

        // Start delays of 0, 1666 and 3333 ms space the three rings evenly over the 5000 ms cycle;
        // 5000 / 3 is integer division.
        waves.add(new WaveRing(0));
        waves.add(new WaveRing(5000 / 3));
        waves.add(new WaveRing(5000 * 2 / 3));
    }

    /**
     * 开始动画
     */
    public void startWaves() {
        if (waves == null) {
            return;
        }
        for (WaveRing wave : waves) {
            wave.start();
        }
    }

    /**
     * 取消动画
     */
    public void stopWaves() {
        if (waves == null) {
            return;
        }
        for (WaveRing wave : waves) {
            wave.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int mWidth = getMeasuredWidth(); // 波浪宽
        int mHeight = getMeasuredHeight();// 波浪高

        // The largest radius is half the width, so rings always fit horizontally; the height only
        // sets the vertical centre.
        float maxRadius = mWidth / 2f;
        float centerX = mWidth / 2f;
        float centerY = mHeight / 2f;

        canvas.drawColor(Color.TRANSPARENT);
        for (WaveRing wave : waves) {
            // Progress runs from 0.38 to 1, so a ring appears at 38% of maxRadius with about 62%
            // opacity and ends at full radius, fully transparent. For example, progress 0.5 gives
            // radius 0.5 × maxRadius and alpha 127. A stopped or not-yet-started ring has progress
            // 0 and draws at radius 0.
            float waveRadius = maxRadius * wave.getProgress();
            float alpha = 255 * (1 - wave.getProgress());
            paint.setAlpha((int) alpha);
            canvas.drawCircle(centerX, centerY, waveRadius, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        //不可见时停止
        if (visibility == View.VISIBLE) {
            startWaves();
        } else {
            stopWaves();
        }
    }

    private class WaveRing {

        private float progress = 0.f;
        /**
         * Starting at 0.38 rather than 0 makes each ring appear already partly expanded.
         */
        private ValueAnimator animator = ValueAnimator.ofFloat(0.38f, 1.f);

        public WaveRing(long startDelay) {
            animator.setDuration(5000);
            animator.setStartDelay(startDelay);
            animator.setInterpolator(new LinearInterpolator());
            // Rings repeat until cancelled.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                // Only the ring with no start delay calls invalidate. That is enough because its
                // update runs every frame, and onDraw reads the other rings' progress each time.
                if (startDelay == 0) {
                    invalidate();
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    // Cancelling resets progress so a stopped ring draws at radius 0 until it is
                    // started again.
                    progress = 0.f;
                    if (startDelay == 0) {
                        invalidate();
                    }
                }
            });
        }

        /**
         * 取消扩散
         */
        public void stop() {
            animator.cancel();
        }

        /**
         * 开始扩散
         */
        public void start() {
            // isStarted is already true during the start delay, so repeated visibility changes do
            // not restart a ring that is only waiting.
            if (animator.isStarted())
                return;
            animator.start();
        }

        public float getProgress() {
            return progress;
        }
    }
}
