/*
 * Screen-width and dp-to-pixel helpers. Adding 0.5 before truncating rounds the result, so 10dp at
 * density 2.75 gives 27.5 + 0.5 = 28 pixels.
 */
package com.drarivel.chat.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.drarivel.chat.MeetCherryApp;

public class DisplayUtils {

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) MeetCherryApp.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Without a WindowManager the metrics keep their defaults, and 0 is returned.
        if (wm != null) {
            //noinspection ConstantConditions
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics.widthPixels;
    }

    public static int dpToPx(float dpValue) {
        final float scale = MeetCherryApp.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dpToPx(int dpValue) {
        return dpToPx((float) dpValue);
    }

    /**
     * Density read on the first Context call and reused for every later call, whatever context is
     * passed; 0 means it has not yet been read.
     */
    private static float cachedDensity;

    public static int dpToPx(Context context, final float dpValue) {
        if (context == null) {
            return 0;
        }
        // Zero or negative dp values give 0 here, while the overloads without a context scale them
        // as they are.
        if (dpValue <= 0F) {
            return 0;
        }
        if (cachedDensity == 0) {
            cachedDensity = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dpValue * cachedDensity + 0.5f);
    }
}
