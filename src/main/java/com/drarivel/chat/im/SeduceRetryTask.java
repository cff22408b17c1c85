package com.drarivel.chat.im;

final class SeduceRetryTask implements Runnable {
    final boolean $vip;

    SeduceRetryTask(boolean z) {
        this.$vip = z;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.requestSeduceMessage(this.$vip);
    }
}
