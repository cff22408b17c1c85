/*
 * Shows the say-hi dialog through SayHiDialog.showIfAvailable only when UserSession reports the
 * app's first run. On later runs skipSayHi is called, which does nothing.
 */
package com.drarivel.chat.ui;

import androidx.fragment.app.FragmentActivity;

import com.drarivel.chat.module.sayhi.SayHiDialog;
import com.drarivel.chat.network.info.UserSession;

public class SayHiHelper
{
    private static void openSayHi(FragmentActivity activity)
    {
        SayHiDialog.showIfAvailable(activity);
    }

    private static void skipSayHi(FragmentActivity activity)
    {

    }

    public static void checkAndOpenSayHi(FragmentActivity activity)
    {
        if(UserSession.isFirstRun())
        {
            openSayHi(activity);
        }
        else
        {
            skipSayHi(activity);
        }
    }
}
