package com.drarivel.chat.ui;

import androidx.fragment.app.d_2;

import com.drarivel.chat.module.sayhi.SayHiDialog;
import com.drarivel.chat.network.info.UserSession;

public class SayHiHelper
{
    private static void openSayHi(d_2 activity)
    {
        SayHiDialog.showIfAvailable(activity);
    }

    private static void skipSayHi(d_2 activity)
    {

    }

    /**
     * The say-hi dialog is offered only on first run. On any other run nothing happens.
     */
    public static void checkAndOpenSayHi(d_2 activity)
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
