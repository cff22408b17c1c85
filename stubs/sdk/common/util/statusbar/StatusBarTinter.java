package common.util.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Stand-in for common.util.statusbar.StatusBarTinter, a status-bar tint helper that no registry
 * serves. Only the member the app calls: colours the activity's status bar.
 */
public class StatusBarTinter {

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
