/*
 * Shows the boost prompt, keeping a count of shows in PrefStore under a key that includes the user
 * id, so each user has a separate count.
 */
package com.drarivel.chat.utils;

import android.app.Activity;
import android.os.Bundle;

import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.ui.VipPageLauncher;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.video.R;

import java.util.HashMap;

public final class BoostMeDialogHelper {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final BoostMeDialogHelper INSTANCE = new BoostMeDialogHelper();

    private BoostMeDialogHelper() {
    }

    public final void showBoostMeDialog(Activity activity) {
        // 前2次展示弹窗, 之后直接跳转
        String keyCount = "k_boostme_show_count_" + com.drarivel.chat.network.info.UserSession.getUserId();

        int count = PrefStore.getInt(keyCount, 0);
        // Worked count: a stored 0 shows the dialog and saves 1, a 1 shows it and saves 2, and
        // from 2 on each call opens the VIP page directly.
        if (count < 2) {
            CherryDialog.Builder builder = new CherryDialog.Builder(activity);
            // With cancel and outside touch disabled, the dialog closes only through its two
            // clickable views.
            builder.setLayoutRes(R.layout.dialog_boostme_tip)
                    .setClickViewIds(R.id.boostme_btn, R.id.bottom_close)
                    .setOnButtonClickListener(new BoostMeDialogClickListener())
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);

            CherryDialog boostMeDialog = builder.build();
            boostMeDialog.show();

            EventTracker.reportPageShow("cr_boost_me_dialog");

            count = count + 1;
            PrefStore.putInt(keyCount, count);
        } else {
            Bundle params = new Bundle();
            params.putString("from_page", "boost_me");
            VipPageLauncher.openPage(params, 1);
        }

        // Reported on every call, whichever branch ran.
        EventTracker.reportPageClick("boost_me", new HashMap<>());
    }
}
