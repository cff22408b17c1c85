package com.drarivel.chat.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.drarivel.chat.im.ConversationCherryActivity;
import com.drarivel.chat.ui.guide.MEContainerCherryActivity;
import com.drarivel.chat.ui.my.VipFragment;
import com.drarivel.chat.ui.videochat.FakeVideoCherryActivity;
import com.drarivel.chat.ui.videochat.VideoChatCherryActivity;

/**
 * Every overload opens VipFragment in the container with the given bundle and request code. The
 * overloads differ only in the caller's parameter type.
 */
public class VipPageLauncher {
    public static void openPage(ConversationCherryActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, VipFragment.class, bundle, reqCode);
    }

    public static void openPage(VideoChatCherryActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, VipFragment.class, bundle, reqCode);
    }

    public static void openPage(FakeVideoCherryActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, VipFragment.class, bundle, reqCode);
    }

    public static void openPage(Bundle bundle, int reqCode) {
        // For callers with no activity at hand. startFragment receives null in place of one.
        MEContainerCherryActivity.startFragment(null, VipFragment.class, bundle, reqCode);
    }

    public static void openPage(FragmentActivity context, Bundle bundle, int reqCode) {
        MEContainerCherryActivity.startFragment(context, VipFragment.class, bundle, reqCode);
    }
}
