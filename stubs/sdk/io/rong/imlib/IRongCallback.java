// Stand-in for io.rong.imlib.IRongCallback of the Rong Cloud IM SDK (not served by any registry):
// the send callback that RongIMClient.sendMessage reports to.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message was stored (it now has its id) and is about to go out. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
