/*
 * Reply carrying a maximum duration in "result".
 */
package com.drarivel.chat.network.model;

import com.google.gson.annotations.SerializedName;

public class MaxDurationResponse extends BaseResponse{
    @SerializedName("result")
    public MaxDurationResult result;

    /**
     * Tests code 7001, the same value CallStatusResponse.isLimitReached tests; false when message
     * is null.
     */
    public boolean isDurationLimitReached(){
        return message != null && message.code == 7001;
    }

    @Override
    public boolean isSuccess() {
        return message != null && message.code == CODE_SUCCESS;
    }

    /**
     * The result field is null when "result" is absent; maxDuration stays 0 when its key is
     * missing.
     */
    public static class MaxDurationResult{

        @SerializedName("maxDuration")
        public long maxDuration;


    }
}
