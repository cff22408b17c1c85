package com.drarivel.chat.im;

final class SeduceRetryTask implements Runnable {
    final boolean vip;

    SeduceRetryTask(boolean vip) {
        this.vip = vip;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.requestSeduceMessage(this.vip);
    }
}
