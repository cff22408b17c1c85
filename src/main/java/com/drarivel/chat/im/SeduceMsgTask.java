package com.drarivel.chat.im;

import com.drarivel.chat.network.model.BabyMessages;

final class SeduceMsgTask implements Runnable {
    final BabyMessages.BabyMessage $msgItem;
    final BabyMessages $seduceMsg;

    SeduceMsgTask(BabyMessages babyMessages, BabyMessages.BabyMessage babyMessage) {
        this.$seduceMsg = babyMessages;
        this.$msgItem = babyMessage;
    }

    @Override
    public final void run() {
        SeduceManager.Companion.sendSeduceMessage(this.$seduceMsg.getBabyId(), this.$msgItem);
    }
}
