package com.drarivel.chat.im;

import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.model.FreeVideoInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.prefs.PrefStore;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.utils.thread.ThreadUtils;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class FreeVideoTriggerCallback extends SimpleObserver<GenericResponse<List<FreeVideoInfo>>> {
    FreeVideoTriggerCallback() {
    }

    @Override
    public void onNext(GenericResponse<List<FreeVideoInfo>> crsp) {
        Intrinsics.checkParameterIsNotNull(crsp, "crsp");
        super.onNext(crsp);
        SeduceManager.setRunning(false);
        boolean success = crsp.isSuccess();
        if (success) {
            List<FreeVideoInfo> data = crsp.result;
            if (data != null) {
                if (data != null) {
                    if (!data.isEmpty()) {
                        String dataStr = new com.google.gson.Gson().toJson(data);
                        PrefStore.putString("cr_k_free_video_" + UserSession.getUserId(), dataStr);
                    }
                    for (FreeVideoInfo it : data) {
                        FreeVideoTask task = new FreeVideoTask(it);
                        String interval = it.interval;
                        Intrinsics.checkExpressionValueIsNotNull(interval, "it.interval");
                        ThreadUtils.postDelayed(task, (long) (Integer.parseInt(interval) * 1000));
                    }
                }
                return;
            }
        }
        onError(new Throwable("triggerFreeVideo， server data response is not succes "));
    }

    @Override
    public void onError(Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        super.onError(e);
        SeduceManager.setRunning(false);
    }
}
