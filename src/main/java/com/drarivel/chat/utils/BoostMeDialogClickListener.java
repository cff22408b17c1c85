/*
 * Handles taps in the boost dialog. Any tap dismisses it, and a tap on the boost button also opens
 * the VIP page with from_page set to boost_me and reports a click event. The package-private
 * constructor limits creation to this package.
 */
package com.drarivel.chat.utils;

import android.os.Bundle;
import android.view.View;

import com.drarivel.chat.analytics.EventTracker;
import com.drarivel.chat.ui.VipPageLauncher;
import com.drarivel.chat.ui.widget.CherryDialog;
import com.drarivel.chat.ui.widget.DialogViewHolder;
import com.drarivel.video.R;

import java.util.HashMap;

public final class BoostMeDialogClickListener implements CherryDialog.OnButtonClickListener {

    BoostMeDialogClickListener() {
    }

    @Override
    public void onButtonClick(DialogViewHolder baseViewHolder, View view, CherryDialog dialog) {
        dialog.dismiss();

        if (view.getId() == R.id.boostme_btn) {
            Bundle params = new Bundle();
            params.putString("from_page", "boost_me");
            VipPageLauncher.openPage(params, 1);
            EventTracker.reportPageClick("cr_boost_me_dialog", new HashMap<>());
        }
    }
}
