package com.drarivel.chat.im;

import com.drarivel.chat.network.model.FreeVideoInfo;

final class FreeVideoDelayTask implements Runnable {
    final FreeVideoInfo freeVideoInfo;

    FreeVideoDelayTask(FreeVideoInfo freeVideoInfo) {
        this.freeVideoInfo = freeVideoInfo;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.notifyAndRemoveFreeVideo(this.freeVideoInfo);
    }
}
