package com.drarivel.chat.im;

import com.drarivel.chat.network.model.FreeVideoInfo;

final class FreeVideoDelayTask implements Runnable {
    final FreeVideoInfo $it;

    FreeVideoDelayTask(FreeVideoInfo freeVideoInfo) {
        this.$it = freeVideoInfo;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.notifyAndRemoveFreeVideo(this.$it);
    }
}
