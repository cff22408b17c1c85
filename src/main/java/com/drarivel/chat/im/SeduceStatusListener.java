package com.drarivel.chat.im;

import com.drarivel.chat.utils.ActivityStack;

final class SeduceStatusListener implements ActivityStack.StatusChangeListener {
    public static final SeduceStatusListener INSTANCE = new SeduceStatusListener();

    @Override
    public final void onStatusChanged(boolean foreground) {
        if (foreground) {
            SeduceManager.Companion.scheduleNextSeduce();
        }
    }
}
