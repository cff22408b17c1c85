package com.drarivel.chat.im;

import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.model.BabyMessages;
import com.drarivel.chat.network.model.GenericResponse;

import kotlin.jvm.internal.Intrinsics;

public final class SeduceSendCallback extends SimpleObserver<GenericResponse<BabyMessages>> {
    SeduceSendCallback() {
    }

    @Override
    public void onNext(GenericResponse<BabyMessages> crsp) {
        Intrinsics.checkParameterIsNotNull(crsp, "crsp");
        super.onNext(crsp);
        boolean success = crsp.isSuccess();
        if (success) {
            BabyMessages data = crsp.result;
            if (data != null) {
                if (data != null) {
                    SeduceManager.Companion.scheduleSeduceMessages(data);
                    return;
                }
                return;
            }
        }
        onError(new Throwable("server data response is not succes "));
    }

    @Override
    public void onError(Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        super.onError(e);
    }
}
