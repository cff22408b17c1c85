package com.drarivel.chat.ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.WalletFragment;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;

/**
 * Every overload opens WalletFragment in the container with the given bundle and request code.
 */
public class WalletPageLauncher {
    public static void openPage(Activity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, WalletFragment.class, bundle, reqCode);
    }

    public static void openPage(VideoChatCherryActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, WalletFragment.class, bundle, reqCode);
    }


    /**
     * The FragmentActivity overload has the same target and arguments as the others.
     */
    public static void openPage(FragmentActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, WalletFragment.class, bundle, reqCode);
    }
}
