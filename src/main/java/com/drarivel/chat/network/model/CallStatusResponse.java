/*
 * Reply to a call request: the inherited message code reports the outcome, and the "result" object
 * carries the call details.
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Each check matches one server code: 6002 rejected, 6003 cancelled, 7001 limit reached, 6006 call limited.
 * A null message makes every check false.
 */
public class CallStatusResponse extends BaseResponse {

    /**
     * Null when the JSON has no "result" object; the code checks below work either way.
     */
    @SerializedName("result")
    public CallInfo result;

    public boolean isCallLimited() {
        return message != null && message.code == 6006;
    }

    public boolean isLimitReached() {
        return message != null && message.code == 7001;
    }

    public boolean isRejected() {
        return message != null && message.code == 6002;
    }

    public boolean isCancelled() {
        return message != null && message.code == 6003;
    }

    @Override
    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }

    /**
     * Call details: the peer's status, the maximum duration, the chat id, and the "isExchange"
     * flag kept as a raw int, as in BalanceInfo.
     */
    public static class CallInfo {
        @SerializedName("peerStatus")
        public String peerStatus;

        @SerializedName("maxDuration")
        public long maxDuration;

        @SerializedName("chatId")
        public String chatId;

        @SerializedName("isExchange")
        public int exchangeFlag;
    }
}
