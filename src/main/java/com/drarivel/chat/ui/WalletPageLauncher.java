package com.drarivel.chat.ui;

import android.app.Activity;
import android.os.Bundle;

import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.WalletFragment;

/**
 * Opens WalletFragment in the container with the given bundle and transition animation.
 */
public class WalletPageLauncher {
    public static void openPage(Activity context, Bundle bundle, int anim) {
        MEContainerCherryActivity.startFragment(context, WalletFragment.class, bundle, anim);
    }
}
