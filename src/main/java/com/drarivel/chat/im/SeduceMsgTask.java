package com.drarivel.chat.im;

import com.drarivel.chat.network.model.BabyMessages;

final class SeduceMsgTask implements Runnable {
    final BabyMessages.BabyMessage babyMessage;
    final BabyMessages babyMessages;

    SeduceMsgTask(BabyMessages babyMessages, BabyMessages.BabyMessage babyMessage) {
        this.babyMessages = babyMessages;
        this.babyMessage = babyMessage;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.sendSeduceMessage(this.babyMessages.getBabyId(), this.babyMessage);
    }
}
