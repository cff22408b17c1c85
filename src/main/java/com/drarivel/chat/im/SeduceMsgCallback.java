package com.drarivel.chat.im;

import android.os.Handler;

import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.model.BabyMessages;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.prefs.PrefStore;

import kotlin.jvm.internal.Intrinsics;

public final class SeduceMsgCallback extends SimpleObserver<GenericResponse<BabyMessages>> {
    final int retryMinutes;
    final int msgCount;
    final boolean vip;

    SeduceMsgCallback(int msgCount, boolean vip, int retryMinutes) {
        this.msgCount = msgCount;
        this.vip = vip;
        this.retryMinutes = retryMinutes;
    }

    @Override
    public void onNext(GenericResponse<BabyMessages> crsp) {
        Intrinsics.checkParameterIsNotNull(crsp, "crsp");
        super.onNext(crsp);
        boolean success = crsp.isSuccess();
        if (success) {
            BabyMessages data = crsp.result;
            if (data != null) {
                SeduceManager.SeduceScheduler companion = SeduceManager.Companion;
                companion.setDailyCount(companion.getDailyCount() + 1);
                if (data != null) {
                    SeduceManager.Companion.scheduleSeduceMessages(data);
                    PrefStore.putInt("seduce_msg_count", this.msgCount + 1);
                    PrefStore.putLong("lst_msg_time", System.currentTimeMillis());
                }
                Handler nonNullHandler = SeduceManager.Companion.getHandler();
                Runnable reqCallback = new Runnable() {
                    @Override
                    public final void run() {
                        SeduceManager.Companion.requestSeduceMessage(vip);
                    }
                };
                long retryDelay = this.retryMinutes * 60000L;
                nonNullHandler.postDelayed(reqCallback, retryDelay);
                return;
            }
        }
        onError(new Throwable("server data response is not succes "));
    }

    @Override
    public void onError(Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        super.onError(e);
        SeduceManager.SeduceScheduler companion = SeduceManager.Companion;
        companion.setDailyCount(companion.getDailyCount() + 1);
        Handler nonNullHandler = SeduceManager.Companion.getHandler();
        Runnable reqCallback = new Runnable() {
            @Override
            public final void run() {
                SeduceManager.Companion.requestSeduceMessage(vip);
            }
        };
        long retryDelay = this.retryMinutes * 60000L;
        nonNullHandler.postDelayed(reqCallback, retryDelay);
    }
}
