/*
 * Receives the answer to PendingCallCheck's validation request. It launches the incoming call
 * screen for the stored chat and peer only when the response is non-null and its result is true; a
 * false result never reaches launchCall.
 */
package com.drarivel.chat.im;

import com.drarivel.chat.network.SimpleObserver;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.ui.videochat.CallType;

class PendingCallCheckCallback extends SimpleObserver<GenericResponse<Boolean>> {

    final PendingCallCheck pendingCheck;

    PendingCallCheckCallback(PendingCallCheck pendingCheck) {
        this.pendingCheck = pendingCheck;
    }

    @Override
    public void onNext(GenericResponse<Boolean> response) {
        // The superclass handler runs first, before the result is examined.
        super.onNext(response);
        if (response != null) {
            if (response.result.booleanValue()) {
                VideoCallDispatcher.launchCall(pendingCheck.chatId, pendingCheck.peer, CallType.BEINGCALL);
                return;
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
    }

}
