package com.drarivel.chat.ui;

import android.app.Activity;
import android.os.Bundle;

import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.VipFragment;

/**
 * Opens VipFragment in the container with the given bundle and transition animation.
 */
public class VipPageLauncher {
    public static void openPage(Activity context, Bundle bundle, int anim) {
        MEContainerCherryActivity.startFragment(context, VipFragment.class, bundle, anim);
    }

    public static void openPage(Bundle bundle, int anim) {
        // For callers with no activity at hand. startFragment receives null in place of one.
        MEContainerCherryActivity.startFragment(null, VipFragment.class, bundle, anim);
    }
}
