/*
 * Reads metrics of the default display and caches them: density and width are fetched on the first
 * call and reused afterwards, with zero meaning "not read yet". A lazy flag also compares the
 * screen's height-to-width ratio against 16:9, using the app context from SayHiUtils.
 */
package com.drarivel.chat.module.sayhi

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object ScreenUtils {
    private var cachedWidth = 0
    private var cachedDensity = 0f

    /**
     * Computed once on first access. For example, 1280x800 gives 1.6, below 16/9, so the flag is
     * true; 1600x800 gives 2.0, so it is false.
     */
    private val isNarrowRatio_16_9 by lazy {
        val context = SayHiUtils.getAppContext()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay?.getMetrics(metrics)
        val screenHeight = metrics.heightPixels.toFloat()
        val screenWidth = metrics.widthPixels.toFloat()
        // 计算屏幕高宽比
        val aspectRatio = screenHeight / screenWidth
        // 判断高宽比是否小于16:9
        aspectRatio < 16f / 9f
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int {
        // Adding 0.5 before truncation rounds to nearest. For example, 10dp at density 2.75 gives
        // 27.5+0.5=28.0, which becomes 28.
        return (dp * getDensity(context) + 0.5f).toInt()
    }

    @JvmStatic
    fun getDensity(context: Context): Float {
        // After the first read, context is ignored. A density of 0 from the metrics would be read
        // again on every call.
        if (cachedDensity == 0f) {
            val metrics = DisplayMetrics()
            val wm =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            cachedDensity = metrics.density
        }
        return cachedDensity
    }

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        // Holds the width for the orientation at the first call. A later rotation does not change
        // the cached value.
        if (cachedWidth == 0) {
            val metrics = DisplayMetrics()
            val wm =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            cachedWidth = metrics.widthPixels
        }
        return cachedWidth
    }
}
